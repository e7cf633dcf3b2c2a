package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the monitored webapps directory with the deployment manager's contexts
 * before the provider starts.
 * 
 */
public class ContextProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = null;
    try {
      // A class without its own doStart gets one that just delegates, so there is a method to
      // prepend the registration to.
      m = ctClass.getDeclaredMethod("doStart");
    } catch (NotFoundException e) {
      // missing method, create new one that just calls super.doStart()
      m = CtNewMethod.make("protected void doStart() throws Exception {" +
          "  super.doStart();" +
          "}", ctClass);
      ctClass.addMethod(m);
    }
    
    // retrieve the dir method
    String getMonitoredDir = "getMonitoredDir";
    // Prefers getMonitoredDir with a Resource return type; otherwise the generated code calls
    // getMonitoredDirResource, which must then exist or compilation of the snippet fails.
    try {
      ctClass.getMethod(getMonitoredDir, "()Lorg/eclipse/jetty/util/resource/Resource;");
    } catch (NotFoundException e) {
      // fall back to the alternative method name
      getMonitoredDir = "getMonitoredDirResource";
    }
    // Runs before the original doStart; overwriteLocal is false so a directory already set is
    // kept, and the cast fails unless the contexts handler was enhanced by
    // ContextHandlerCollectionCBP.
    m.insertBefore("{" +
        "  String path = "+ getMonitoredDir +"().getName();" +
        "  LoggerFactory.getInstance().log(\"Registering app dir: \" + path);" +
        "  (("+ JettyWebappsAware.class.getName() + ") getDeploymentManager().getContexts()).__setWebapps(path, false);" +
        "}");
  }

}
