/*
 * Rewrites a class's start method so that, once it returns, the server's listen address, port and
 * protocol are registered as a host root. Any failure inside the inserted code is logged, not
 * thrown.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HttpServerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Javassist throws here if the class has no declared start method or the inserted source cannot
   * compile.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source name HostIntegrationFactory and LoggerFactory without package
    // prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    // After the server starts, register its listen address, port and protocol as a host root
    ctClass.getDeclaredMethod("start")
        .insertAfter("try {" +
					"  String host = serverMBean.getListenAddress();" +
					"  if (\"\".equals(host)) host = null;" +
					"  int port = serverMBean.getListenPort();" +
					"  String protocol = serverMBean.isListenPortEnabled() ? \"http\" : \"https\";" +

					"  HostIntegrationFactory.getInstance().registerRoot(this, protocol, host, port);" +
					"}catch (Throwable t) {" +
					"  LoggerFactory.getInstance().error(t);" +
					"}");
  }
}
