/*
 * Makes the Jasper compilation context implement JspCompilationContextExtra through an added
 * __getRuntimeContext that returns its rctxt field. CompilerCBP's injected isOutDated check casts
 * to this interface to remove a deleted JSP's wrapper.
 */
package org.zeroturnaround.javarebel.integration.servlet.jasper;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspCompilationContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JspCompilationContextExtra.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Object __getRuntimeContext() { return rctxt; }", ctClass));
  }
}
