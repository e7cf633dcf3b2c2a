/*
 * Uses Javassist to patch both addListener overloads of the server class. After either overload
 * returns, a returned org.mortbay.http.SocketListener has its scheme, host and port passed to
 * registerRoot. While the monitor named by MONITOR_SKIP_CONNECTOR is active, the listener is only
 * logged instead.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.url;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyHttpServerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Name checked through MonitorUtil.isActive. While it is active, listeners are logged but not
   * registered.
   */
  private static final String MONITOR_SKIP_CONNECTOR = "jettySkipConnector";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // $_ is the value the patched method returns and $1 is its argument. A null host is registered
    // under the key __DEFAULT_HOST, while the null host itself is still passed on.
    String patch =
      "if ($_ instanceof org.mortbay.http.SocketListener) {" +
        "  if (MonitorUtil.isActive(\"" + MONITOR_SKIP_CONNECTOR + "\"))" +
        "    LoggerFactory.getInstance().log(\"Skipping listener \" + $_);" +
        "  else {" +
        "    String scheme = $_.getDefaultScheme();" +
        "    String host = $1.getHost();" +
        "    String hostObj = host != null ? host : \"__DEFAULT_HOST\";" +
        "    HostIntegrationFactory.getInstance().registerRoot(hostObj, scheme, host, $1.getPort());" +
        "}" +
      "}";

    // getMethod throws NotFoundException when a signature is absent, so process fails unless both
    // overloads exist.
    ctClass.getMethod("addListener", "(Lorg/mortbay/util/InetAddrPort;)Lorg/mortbay/http/HttpListener;").insertAfter(patch);
    ctClass.getMethod("addListener", "(Lorg/mortbay/http/HttpListener;)Lorg/mortbay/http/HttpListener;").insertAfter(patch);
  }
}
