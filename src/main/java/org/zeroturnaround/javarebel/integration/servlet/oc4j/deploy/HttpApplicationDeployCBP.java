/*
 * Turns the web application class into an ApplicationDeployer that registers its document root at
 * initDynamic and can undeploy itself as a WAR. The factory call in undeploy is generated to match
 * the parameter count of UnDeployerFactory.getInstance as found in the class pool.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HttpApplicationDeployCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ApplicationDeployer.class.getName()));

    // Runs before initDynamic's own body, so documentRoot must already be set on the instance.
    ctClass.getDeclaredMethod("initDynamic").insertBefore(
      "File file = new File(documentRoot);" +
      "ApplicationIntegrationFactory.getInstance().registerDeployer(file, (ApplicationDeployer) this);"
    );

    ctClass.addMethod(CtNewMethod.make("" +
      "public boolean isUndeploySupported() {" +
      "  return true;" +
      "}", ctClass));

    // Three parameters means the server is passed first, as in (server, appName, WAR). Any other
    // count generates (appName, WAR).
    CtClass udf = cp.get("oracle.oc4j.admin.internal.UnDeployerFactory");
    CtMethod getInstanceMethod = udf.getDeclaredMethod("getInstance");
    boolean serverParam = getInstanceMethod.getParameterTypes().length == 3;

    // The undeployer is keyed by the owning application's config name. The log shows the module's
    // own name field alongside it.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void undeploy() throws Throwable {" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  String appName = getApplication().getConfig().getName();" +
      "  log.log(\"Undeploying WAR \" + name + \" (\" + appName + \")...\");" +
      "  oracle.oc4j.admin.internal.UnDeployerIF undeployer = " +
      "    oracle.oc4j.admin.internal.UnDeployerFactory.getInstance(" +
      (serverParam ? "      getApplication().getApplicationServer(), " : "") +
      "      appName, " +
      "      oracle.oc4j.admin.management.shared.SharedModuleType.WAR);" +
      "  Map result = undeployer.execute();" +
      "  log.log(\"Undeployed WAR \" + name + \": \" + result);" +
      "}", ctClass));
  }

}
