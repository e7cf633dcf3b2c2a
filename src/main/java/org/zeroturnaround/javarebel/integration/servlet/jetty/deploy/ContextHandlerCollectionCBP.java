/*
 * Rewrites a Jetty 6 or Jetty 7 context handler collection class as it loads so that it can act as
 * a server deployer. The WebAppContext class name is picked from the processed class's name and
 * looked up in the pool before anything is changed; if it is missing, the class is left as it was.
 * The rewritten class gets a webapps directory field, __setWebapps to fill it, code after doStart
 * that registers the instance as the deployer for every host, and a deploy method that writes into
 * the directory held in that field.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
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
 * Add App Deployer support to ContextHandlerCollection.
 * 
 */
public class ContextHandlerCollectionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source strings below use short names such as File, Method,
    // HostIntegration and ContextClassLoaderServerDeployer.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Jetty 6 is the default; any class name other than the Jetty 7 one keeps this value.
    String webAppContext = "org.mortbay.jetty.webapp.WebAppContext"; // for Jetty6
    if ("org.eclipse.jetty.server.handler.ContextHandlerCollection".equals(ctClass.getName())) {
      // for Jetty7
      webAppContext = "org.eclipse.jetty.webapp.WebAppContext";
    }
    try {
      // ClassPool.get throws NotFoundException when the class is absent, and returning here,
      // before addField, leaves the class unmodified.
      cp.get(webAppContext);
    } catch (NotFoundException e) {
      // We can't proceed - WebAppContext does not exist
      return;
    }

    String fieldWebapps = "__webapps";
    // The field starts null, so __setWebapps can tell whether a directory was ever set.
    ctClass.addField(CtField.make("private File " + fieldWebapps + " = null;", ctClass));

    // Add JettyWebappsAware and ServerDeployer interfaces
    ctClass.addInterface(cp.get(JettyWebappsAware.class.getName()));
    // ContextProviderCBP's injected code casts the deployment manager's contexts to
    // JettyWebappsAware, which is why that interface is added as well.
    ctClass.addInterface(cp.get(ServerDeployer.class.getName()));

    // The field is replaced only when it is still null or overwriteLocal is true, but the current
    // field is registered on every call: after "/a" with false, a call with "/b" and false keeps
    // and re-registers "/a", while "/b" with true switches to "/b".
    ctClass.addMethod(CtNewMethod
        .make("public synchronized void __setWebapps(String webapps, boolean overwriteLocal) {" +
            "  if( " +
            fieldWebapps +
            " == null || overwriteLocal) {" +
            "    " +
            fieldWebapps +
            " = new File(webapps);" +
            "  }" +
            "  " +
            DeployDirUtil.class.getName() +
            ".register(" +
            fieldWebapps +
            ");" +
            "}",
            ctClass));

    // getDeclaredMethod finds only methods the class itself declares, so a class without its own
    // doStart makes process throw NotFoundException.
    afterDoStart(ctClass);
    
    ctClass.addMethod(CtNewMethod.make("public boolean isDeploySupported() {" +
                                       "  return true;" +
                                       "}", ctClass));

    addDeployMethod(ctClass, fieldWebapps, webAppContext);
  }

  private void afterDoStart(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod doStartMethod = ctClass.getDeclaredMethod("doStart");
    String afterDoStartCode = "{" +
      "  HostIntegration hIntegration = HostIntegrationFactory.getInstance();" +
      "  String host = \"__DEFAULT_HOST\";" +
      "  hIntegration.registerDefault(host);" +
      "  ContextClassLoaderServerDeployer deployer = new ContextClassLoaderServerDeployer(("+ServerDeployer.class.getName()+") this);" +
      "  hIntegration.registerHost(host, null, deployer);" +
      "  hIntegration.setUseDefaultDeployerForAllHosts(true);" +
      "}";
    
    // Without the asFinally flag, this code runs only when doStart returns normally, so it is
    // skipped if startup throws.
    doStartMethod.insertAfter(afterDoStartCode);
  }

  public void addDeployMethod(CtClass ctClass, String fieldWebapps, String webAppContext) throws Exception {
    // Selects which descriptor info JettyDeployUtil uses, matching the Jetty version chosen in
    // process.
    String jettyVersion = "org.mortbay.jetty.webapp.WebAppContext".equals(webAppContext) ? "jetty6" : "jetty7";
    // The generated deploy moves the archive into the webapps directory, with "root" as the root
    // context name, then sets WAR path, context path and an optional virtual host. It adds the
    // handler before starting it. If anything fails, it tries an undeploy method declared on the
    // context's runtime class, ignores that failure, and rethrows the original exception.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void deploy(String path, File file, String virtualHostName) {" +
                "  File destFile = "+ JettyDeployUtil.class.getName() +".prepareAndMoveDeployment(file, "+ fieldWebapps +", path, virtualHostName, \"root\", \""+ jettyVersion +"\");" +
                "  " + webAppContext + " wac = new " + webAppContext + "();" +
                "  try {" +
                "    wac.setWar(destFile.getPath());" +
                "    wac.setContextPath(path);" +
                "    if(virtualHostName != null) {" +
                "      wac.setVirtualHosts(new String[] { virtualHostName });" +
                "    }" +
                "    addHandler(wac);" +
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
