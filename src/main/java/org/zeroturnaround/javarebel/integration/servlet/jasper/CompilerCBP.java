/*
 * Prepends a check to the Jasper compiler's isOutDated(boolean) that looks up the JSP's source
 * through the compilation context. When the source is gone, it counts the removal, deletes the
 * generated files, drops the JSP's wrapper from the runtime context and throws JspRemovedException
 * so the caller can react.
 */
package org.zeroturnaround.javarebel.integration.servlet.jasper;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException {
    try {
      cp.importPackage("java.net");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.servlet.jasper");

      // Only the boolean overload is patched. If it is absent, the NotFoundException is swallowed
      // and the class is left unchanged.
      CtMethod m = ctClass.getDeclaredMethod("isOutDated", cp.get(new String[] {"boolean"}));

        // The throw sits outside the try so the catch-all Throwable handler cannot swallow it. The
        // cast to JspCompilationContextExtra depends on JspCompilationContextCBP having added that
        // interface to the context class.
        String impl =
          "{" +
          "  String jsp = null;" +
          "  boolean jspRemoved = false;" +
          "  try {" +
          "    jsp = ctxt.getJspFile();" +
          "    URL jspUrl = ctxt.getResource(jsp);" + // check in sources
          "    if (jspUrl == null) {" +
          "      ctxt.incrementRemoved();" +
          "      removeGeneratedFiles();" +
          "      JspCompilationContextExtra extra = (JspCompilationContextExtra) ctxt;" +
          "      org.apache.jasper.compiler.JspRuntimeContext rctxt = extra.__getRuntimeContext();" +
          "      if (rctxt != null)" +
          "        ((org.apache.jasper.compiler.JspRuntimeContext) rctxt).removeWrapper(jsp);" +
          "      jspRemoved = true;" +
          "    }" +
          "  } catch (Throwable t) {" +
          "    LoggerFactory.getInstance().error(t);" +
          "  }" +
          "  if (jspRemoved) {" +
          "    throw new " + JspRemovedException.class.getName() + "(jsp);" +
          "  }" +
          "}";
        m.insertBefore(impl);
    } catch (NotFoundException e) {
    }
  }
}
