/*
 * Makes WebLogic's WAR resource finder skip its cache while the current thread has JSP changes.
 * Inside getSource(String), each get call on a class whose name ends in SecondChanceCacheMap
 * yields null while JspUpdateUtil.hasChanges() is true, and performs the real lookup otherwise. A
 * class without that method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WarResourceFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("getSource", cp.get(new String[] {String.class.getName()} ));

      // bypass the cache lookup if there are any changes
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The suffix match catches the cache map class in whatever package it is declared.
          if ("get".equals(m.getMethodName()) && m.getClassName().endsWith("SecondChanceCacheMap")) {
            m.replace("{ if (" + JspUpdateUtil.class.getName() + ".hasChanges())" +
                "    $_= null;" +
                "  else" +
                "    $_ = $proceed($$);" +
            "}");
          }
        }
      });

    } catch (NotFoundException e) {
    }

  }
}
