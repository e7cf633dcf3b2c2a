/*
 * Adds code after the server's addConnector so that each added connector registers its scheme,
 * host and port through registerRoot. The check for a secure connector uses the SSL connector
 * class of whichever server package is being patched. A class that declares no addConnector is
 * left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.url;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyServerURLCBP extends JavassistClassBytecodeProcessor {

  /**
   * The imports let the source strings compiled at insertAfter name classes from these packages
   * without qualification, so they must run before afterAddConnector.
   */
  public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    afterAddConnector(ctClass);
  }

  private void afterAddConnector(CtClass ctClass) throws CannotCompileException {
    // Defaults to the org.mortbay SSL class. Only when the patched class is
    // org.eclipse.jetty.server.Server is SslConnector used, so a connector that is an SslConnector
    // there yields scheme https.
    String sslSocketConnector = "org.mortbay.jetty.security.SslSocketConnector";
    if ("org.eclipse.jetty.server.Server".equals(ctClass.getName())) {
      sslSocketConnector = "org.eclipse.jetty.server.ssl.SslConnector";
    }
    // getDeclaredMethod looks only at this class, not its superclasses. A missing method ends the
    // patch quietly, but a compile error in the source still propagates.
    try {
      ctClass.getDeclaredMethod("addConnector").insertAfter(
        "{" +
          "  String scheme = $1 instanceof " + sslSocketConnector + " ? \"https\" : \"http\";" +
          "  String host = $1.getHost();" +
          "  String hostObj = host != null ? host : \"__DEFAULT_HOST\";" +
          "  HostIntegrationFactory.getInstance().registerRoot(hostObj, scheme, host, $1.getPort());" +
          "}"
      );
    } catch (NotFoundException e) {
      // No addConnector method, nothing to patch
    }
  }
}
