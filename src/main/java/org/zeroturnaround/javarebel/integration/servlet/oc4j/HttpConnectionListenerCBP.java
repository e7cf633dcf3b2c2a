/*
 * Prepends code to every declared constructor that reads the secure flag and port from the third
 * argument and the host name from the second. It then registers these as a root keyed by the third
 * argument object.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HttpConnectionListenerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // $2 and $3 are the constructor's second and third arguments, so every constructor must take
      // them in those positions. A wildcard local address gives a null host name.
      cs[i].insertBefore(
        "{" +
          "  String scheme = $3.isSecure() ? \"https\" : \"http\";" +
          "  String name = $2.isAnyLocalAddress() ? null : $2.getHostName();" +
          "  HostIntegrationFactory.getInstance().registerRoot($3, scheme, name, $3.getPort());" +
          "}"
      );
    }
  }
}
