/*
 * Rewrites a WebSphere JSP page parser class so that in insertInclude each getEntry call's result
 * passes through WasJspUtil.wrapEntry before use.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Wraps the entries looked up by getEntry in insertInclude through WasJspUtil.
 */
public class JspPageParserCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Throws if insertInclude is not declared on this class itself, so processing fails instead of
    // skipping.
    CtMethod m = ctClass.getDeclaredMethod("insertInclude");

    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matched by name only, so every getEntry overload and receiver in the body is rewritten.
        if ("getEntry".equals(m.getMethodName())) {
            // $proceed($$) makes the original call; $1 is its first argument, which every matched
            // call must have for this to compile.
            m.replace(
               "{  $_ = (com.ibm.ws.adaptable.module.api.Entry)" +
                   org.zeroturnaround.javarebel.websphere.WasJspUtil.class.getName()+
                   ".wrapEntry($proceed($$), $1, " +
               "      com.ibm.ws.adaptable.module.api.Entry.class, this.getClass().getClassLoader());" +
               "}");
         }
      }
    });
  }
}
