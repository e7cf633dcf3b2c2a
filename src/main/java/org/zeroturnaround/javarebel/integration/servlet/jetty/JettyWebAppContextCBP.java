package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Rewrites the Jetty Maven plugin's web app context so its servlet context is registered after
 * doStart and unregistered before doStop, and replaced resources are served from the integration.
 */
public class JettyWebAppContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Context register/unregister

    ctClass.getDeclaredMethod("doStart").insertAfter("{" +
        "  RebelServletContext sc = (RebelServletContext) getServletContext();" +
        "  ServletIntegrationFactory.getInstance().registerServletContext(sc);" +
        "}");

    ctClass.getDeclaredMethod("doStop").insertBefore("{" +
        "  RebelServletContext sc = (RebelServletContext) getServletContext();" +
        "  ServletIntegrationFactory.getInstance().unregisterServletContext(sc);" +
        "}");

    // Once a resource is reported replaced, the result comes only from the integration, and a
    // null URL returns null rather than the container's own lookup.
    CtMethod getResource = ctClass.getDeclaredMethod("getResource", cp.get(new String[] {String.class.getName()}));
    String resource = getResource.getReturnType().getName();
    getResource.insertBefore("{" +
        "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "  RebelServletContext sc = (RebelServletContext) getServletContext();" +
        "  if (integration.isResourceReplaced(sc, $1)) {" +
        "    URL u = integration.getResource(sc, $1);" +
        "    if (u != null) {" +
        "      return " + resource + ".newResource(u);" +
        "    }" +
        "    return null;" +
        "  }" +
        "}");
  }

}
