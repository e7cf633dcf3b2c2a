package org.zeroturnaround.javarebel.integration.servlet.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the servlet context of each web application that Gemini Web starts and unregisters it
 * when the application stops; BundleWebResourceRootCBP relies on the context being known. Relies on
 * TomcatServletContainer declaring startWebApplication(WebApplicationHandle) and
 * stopWebApplication(WebApplicationHandle), and on WebApplicationHandle.getServletContext() (not
 * checked against a real class: Gemini Web is not on Maven Central).
 */
public class VirgoTomcatServletContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(RebelServletContext.class.getName());
    cp.importPackage(ServletIntegrationFactory.class.getName());

    // Registered before the start body, so the resource root that Tomcat builds while starting
    // already finds the context registered.
    ctClass.getDeclaredMethod("startWebApplication").insertBefore(
      "{" +
        "  " + "Object sc = $1.getServletContext();" +
        "  " + "if (sc instanceof RebelServletContext) {" +
        "    " + "ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) sc);" +
        "  " + "}" +
      "}");

    // Unregistered before the stop body, while the handle still gives the same context.
    ctClass.getDeclaredMethod("stopWebApplication").insertBefore(
      "{" +
        "  " + "Object sc = $1.getServletContext();" +
        "  " + "if (sc instanceof RebelServletContext) {" +
        "    " + "ServletIntegrationFactory.getInstance().unregisterServletContext((RebelServletContext) sc);" +
        "  " + "}" +
      "}");
  }

}
