/*
 * Makes the application class an ApplicationDeployer. setConfig registers the deployment file,
 * destroy unregisters it, and added methods report undeploy as supported and run an EAR undeployer
 * by application name. Both registration and removal derive the file from the config URL through
 * ResourceUtil.getFileFromURL, so they resolve it the same way.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface lets the inserted code cast this to ApplicationDeployer. isUndeploySupported
    // and undeploy are added below to implement it.
    ctClass.addInterface(cp.get(ApplicationDeployer.class.getName()));

    CtMethod start;
    // Tries the two-argument setConfig first, then the three-argument one. If neither exists, the
    // second getMethod throws and process fails.
    try {
      start = ctClass.getMethod("setConfig", "(Lcom/evermind/server/ApplicationConfig;Lcom/evermind/server/administration/ApplicationInstallation;)V");
    } catch (NotFoundException e) {
      // alternative setConfig signature
      start = ctClass.getMethod("setConfig", "(Lcom/evermind/server/ApplicationConfig;Loracle/oc4j/admin/internal/Notifier;Z)V");
    }
    // $1 is the ApplicationConfig argument in both signatures, so the same source fits either.
    start.insertBefore(
      "File file = ResourceUtil.getFileFromURL($1.getURL());" +
      "ApplicationIntegrationFactory.getInstance().registerDeployer(file, (ApplicationDeployer) this);"
    );

    CtMethod destroy = ctClass.getDeclaredMethod("destroy");
    // destroy has no config argument, so the URL is read through getConfig() instead.
    destroy.insertBefore(
      "File file = ResourceUtil.getFileFromURL(getConfig().getURL());" +
      "ApplicationIntegrationFactory.getInstance().unregisterApplication(file);"
    );

    ctClass.addMethod(CtNewMethod.make("" +
      "public boolean isUndeploySupported() {" +
      "  return true;" +
      "}", ctClass));

    // Records whether getApplicationServer is declared on this class. If so, undeploy passes its
    // result as the first factory argument. Otherwise getInstance receives only name and type.
    boolean serverParam = false;
    try {
      ctClass.getDeclaredMethod("getApplicationServer");
      serverParam = true;
    } catch (NotFoundException e) {
      // No getApplicationServer, undeployer is created without server
    }

    ctClass.addMethod(CtNewMethod.make("" +
      "public void undeploy() throws Throwable {" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  log.log(\"Undeploying EAR \" + name + \"...\");" +
      "  oracle.oc4j.admin.internal.UnDeployerIF undeployer = " +
      "    oracle.oc4j.admin.internal.UnDeployerFactory.getInstance(" +
      (serverParam ? "      getApplicationServer(), " : "") +
      "      name, " +
      "      oracle.oc4j.admin.management.shared.SharedModuleType.EAR);" +
      "  Map result = undeployer.execute();" +
      "  log.log(\"Undeployed EAR \" + name + \": \" + result);" +
      "}", ctClass));
  }

}
