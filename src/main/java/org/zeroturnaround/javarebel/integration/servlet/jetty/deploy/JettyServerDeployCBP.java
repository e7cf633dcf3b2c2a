/*
 * Gives the Jetty 5 Server class deployer support. A class counts as Jetty 5 only if it has
 * addWebApplications with the exact five-argument signature returning a WebApplicationContext
 * array; any other class is returned unchanged. The class then gets ServerDeployer, a webapps
 * field, code after addWebApplications that fills and registers that field, and a deploy method.
 * deploy copies into the field's directory, which is set only once addWebApplications has returned
 * at least once.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;

/**
 * Add App Deployer support to Jetty5 Server class.
 * 
 */
public class JettyServerDeployCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source use short names such as File, Method, DeployUtil and
    // HostIntegration.
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.lang.reflect");
    
    CtMethod m = null;
    // Jetty5 the method is there with same signature.
    try {
      // getMethod also searches inherited methods, so a subclass of the Jetty 5 server matches
      // too.
      m = ctClass.getMethod(
                "addWebApplications", 
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)[Lorg/mortbay/jetty/servlet/WebApplicationContext;");
    } catch (NotFoundException e) {
      // Not a Jetty5, return quickly
      return;
    }
    
    processJetty5(cp, ctClass, m);
  }

  private void processJetty5(ClassPool cp, CtClass ctClass, CtMethod addWebApplicationsMethod) throws Exception {
    ctClass.addInterface(cp.get(ServerDeployer.class.getName()));
    
    String fieldWebapps = "__webapps";
    // The code inserted after addWebApplications acts only while the field is null, so only the
    // first normal return counts. It turns the second argument ($2) into the webapps directory,
    // registers it, and registers a ContextClassLoaderServerDeployer wrapping this server for the
    // host, or for "__DEFAULT_HOST" when host is null.
    ctClass.addField(CtField.make("private File " + fieldWebapps + " = null;", ctClass));
    
    // Remember webapps directory and register deployer
    addWebApplicationsMethod.insertAfter(
        "{" +
        "  if (" + fieldWebapps + " == null) {" +
        "    " + fieldWebapps + " = new File($2);" +
        "  " + DeployDirUtil.class.getName() + ".register(" + fieldWebapps + ");" +
        "    HostIntegration hIntegration = HostIntegrationFactory.getInstance();" +
        "    String hostObj = host != null ? host : \"__DEFAULT_HOST\";" +
        "    hIntegration.registerDefault(hostObj);" +
        "    ContextClassLoaderServerDeployer deployer = new ContextClassLoaderServerDeployer((" + ServerDeployer.class.getName() + ") this);" +
        "    hIntegration.registerHost(hostObj, host, deployer);" +
        "  }" +
        "}");
    
    ctClass.addMethod(CtNewMethod.make("public boolean isDeploySupported() {" +
                                       "  return true;" +
                                       "}", ctClass));    
    
    // The generated deploy copies the archive under a name equal to the path, except that "/"
    // becomes "root" ("/shop" stays "/shop"), and adds it through addWebApplication. It enables
    // Java 2 compliant class loading and WAR extraction, then starts it. On failure it tries the
    // declared undeploy method by reflection and rethrows the original exception.
    ctClass.addMethod(CtNewMethod
        .make("public void deploy(String path, File file, String virtualHostName) {" +
            "  String name = path;" +
            "  if (\"/\".equals(name))" +
            "    name = \"root\";" +
            "  File destFile = DeployUtil.copyFileToDirectory(file, " + fieldWebapps + ", name);" +
            "  org.mortbay.jetty.servlet.WebApplicationContext wac = addWebApplication(path, destFile.getPath());" +
            "  try {" +
            "    wac.setClassLoaderJava2Compliant(true);" +
            "    wac.setExtractWAR(true);" +
            "    wac.start();" +
            "  } catch (Exception e) {" +
            "    try {" +
            "      Method m = wac.getClass().getDeclaredMethod(\"undeploy\", null);" +
            "      m.invoke(wac, null);" +
            "    } catch (Exception ignored) {}" +
            "    finally { " +
            "      throw e;" +
            "    }" +
            "  }" +
            "}", ctClass));
  }

}
