package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches the web app deployer so that, after start, its contexts collection learns the webapps
 * directory.
 */
public class WebAppDeployerCBP extends JavassistClassBytecodeProcessor {

  /**
   * @param cp ClassPool for resolving classes.
   * @param classLoader ClassLoader for current class.
   * @param ctClass Current class for processing.
   * @throws Exception
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod doStartMethod = ctClass.getDeclaredMethod("doStart");
    // Runs after the original doStart, and only when the contexts handler was already patched to
    // implement JettyWebappsAware; otherwise it does nothing.
    doStartMethod.insertAfter("if (getContexts() instanceof " + JettyWebappsAware.class.getName() + ") {" +
          "  ((" + JettyWebappsAware.class.getName() + ") getContexts()).__setWebapps(getWebAppDir(), true);" +
          "}");
  }
}
