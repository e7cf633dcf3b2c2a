/*
 * Makes the processed servlet context class implement RebelServletContext, then reports the
 * servlet API version detected beside it. The interface step runs first, so a failed version
 * lookup leaves the class already altered.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.generic.ImplementInterfaceCBP;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.ServletAPIVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;

public class ServletContextCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ImplementInterfaceCBP.getInstance(RebelServletContext.class).process(cp, cl, ctClass);

    reportServletAPIVersion(cl, ctClass);
  }

  private void reportServletAPIVersion(ClassLoader cl, CtClass ctClass) throws ClassNotFoundException {
    // ServletException is looked up through the given loader in the processed class's own package,
    // without running its static initializers. If it is absent, ClassNotFoundException propagates
    // out of process.
    Class<?> servletExceptionClass =
        Class.forName(ctClass.getPackageName() + ".ServletException", false, cl);
    new VersionStats("servlet-api",
        new ServletAPIVersionDetector((Class) servletExceptionClass)).report();
  }
}
