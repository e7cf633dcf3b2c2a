/*
 * Patches a Jetty webapp provider so that its doStart first reads the monitored directory's name,
 * logs it and passes it to the deployment manager's contexts through
 * JettyWebappsAware.__setWebapps. When the class declares no doStart, one that only calls super is
 * added first. The getter name is probed because it varies.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppProviderCBP extends JavassistClassBytecodeProcessor {

  /**
   * @param cp ClassPool for resolving classes.
   * @param classLoader ClassLoader for current class.
   * @param ctClass Current class for processing.
   * @throws Exception
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("doStart");
    }
    catch (NotFoundException e) {
      // A pass-through override gives insertBefore a body in this class to edit.
      m = CtNewMethod.make("protected void doStart() throws Exception {" +
            "  super.doStart();" +
            "}", ctClass);
      ctClass.addMethod(m);
    }

    // the method name differs between Jetty versions
    String getMonitoredDir = "getMonitoredDir";
    try {
      // getMethod also searches inherited methods, so a getter declared in a superclass counts.
      // Otherwise getMonitoredDirResource is assumed.
      ctClass.getMethod(getMonitoredDir, "()Lorg/eclipse/jetty/util/resource/Resource;");
    }
    catch (NotFoundException e) {
      getMonitoredDir = "getMonitoredDirResource";
    }

    // Runs before the original doStart body, and before super.doStart in the added override.
    m.insertBefore("{" +
          "  String path = " + getMonitoredDir + "().getName();" +
          "  LoggerFactory.getInstance().log(\"Registering app dir: \" + path);" +
          "  ((" + JettyWebappsAware.class.getName() + ") getDeploymentManager().getContexts()).__setWebapps(path, true);" +
          "}");
  }
}
