package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Runs the JSP sync before JSPServlet serves a request, so the requested JSP is copied to the
 * temporary directory before WebLogic looks for it.
 */
public class JSPServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Relies on JSPServlet declaring service(HttpServletRequest, HttpServletResponse) and on its
    // getServletContext() being the WebAppServletContext, whose public getRootTempDir() returns a
    // File.
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods("service");

    for (CtMethod m : declaredMethods) {
      // The signature check picks the HTTP overloads, where $1 and $2 are the request and
      // response. The result is not needed here: a copy sets the change flag that the cache
      // bypasses read.
      if (m.getSignature().contains("HttpServletRequest")) {
        m.insertBefore("{" +
            "  if (getServletContext() instanceof weblogic.servlet.internal.WebAppServletContext)" +
            "    " + JspUpdateUtil.class.getName() + ".handleJspUpdate(getServletContext(), ((weblogic.servlet.internal.WebAppServletContext) getServletContext()).getRootTempDir(), $1, $2);" +
        "}");
      }
    }
  }
}
