/*
 * Rewrites the bytecode of handleRequest with Javassist so that the path info, read right after
 * each servlet path lookup, is kept in a local variable and handed to setPathElements when that
 * call would get no usable first argument.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    try {
      // The added field marks the class as patched, so a second pass hits DuplicateMemberException
      // and returns before instrumenting again.
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch(DuplicateMemberException e) {
      return;
    }

    CtMethod m = ctClass.getDeclaredMethod("handleRequest");
    m.addLocalVariable("jrPathInfo", cp.get(String.class.getName()));

    // The new local starts unassigned, so it is set to null first for the bytecode verifier to
    // accept the later reads.
    m.insertBefore("jrPathInfo = null;");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getServletPath".equals(m.getMethodName())) {
          try {
            m.replace("{  $_ = $proceed($$);  jrPathInfo = $0.getPathInfo();}");
          } catch (Exception e) {
            // leave the call unchanged
          }
        }
        else if ("setPathElements".equals(m.getMethodName())) {
          // When the first argument is null or empty, the second is null and a path info was
          // captured, the captured value replaces the first argument; for example ("", null) with
          // /foo captured proceeds as ("/foo", null).
          m.replace("{  if (($1 == null || $1.length() == 0) && $2 == null && jrPathInfo != null) {    $1 = jrPathInfo;  }  $_ = $proceed($$);}");
        }
      }
    });
  }
}
