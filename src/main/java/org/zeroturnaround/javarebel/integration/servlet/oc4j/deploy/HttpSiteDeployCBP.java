/*
 * Makes the site class a ServerDeployer that can deploy an archive at a context path. After each
 * constructor returned by getConstructors runs, it registers the instance with
 * HostIntegrationFactory, wrapped in ContextClassLoaderServerDeployer. The added deploy method
 * picks a module type from the file extension, runs a deployer built by DeployerFactory, then
 * binds the web application to this site. Whether the server is passed to the factory and binder
 * depends on the getInstance signature found in the class pool.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.generic.ContextClassLoaderServerDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HttpSiteDeployCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    CtClass df = cp.get("oracle.oc4j.admin.internal.DeployerFactory");
    CtMethod getInstanceMethod = df.getDeclaredMethod("getInstance");
    // Five parameters means getInstance takes the server first, as in (server, sink, name, type,
    // params). Otherwise the call is generated without the server, and WebApplicationBinder is
    // built with no argument.
    boolean serverParam = getInstanceMethod.getParameterTypes().length == 5;

    ctClass.addInterface(cp.get(ServerDeployer.class.getName()));

    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Inserted after each constructor body, so registration receives an instance whose
      // constructor has completed.
      cs[i].insertAfter("" +
        "HostIntegrationFactory.getInstance().registerHost(this, " +
        "  new " + ContextClassLoaderServerDeployer.class.getName() + "((ServerDeployer) this));"
      );
    }
    
    ctClass.addMethod(CtNewMethod.make("" +
      "public boolean isDeploySupported() {" +
      "  return true;" +
      "}", ctClass));
    // An empty or "/" path is deployed under the name root, so path "/" gives name root while
    // contextRoot stays "/". The type is EAR for .ear, EJB for .jar, RAR for .rar and WAR for
    // anything else. execute(true) runs before binding, so bindWebApp uses the name just deployed
    // together with this site's getName().
    ctClass.addMethod(CtNewMethod.make("" +
      "public void deploy(String path, File file, String virtualHostName) {" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  log.log(\"Deploying \" + file + \" at \" + path);" +
      "  com.evermind.server.ApplicationServer server = getApplicationServer();" +
      "  String name = path;" +
      "  if (\"\".equals(name) || \"/\".equals(name)) name = \"root\";" +
      "  String siteName = getName();" +
      "  log.log(\"Site name: \" + siteName);" +
      "  String fileName = file.getName();" +
      "  oracle.oc4j.admin.management.shared.SharedModuleType type = oracle.oc4j.admin.management.shared.SharedModuleType.WAR;" +
      "  if (fileName.endsWith(\".ear\")) type = oracle.oc4j.admin.management.shared.SharedModuleType.EAR;" +
      "  else if (fileName.endsWith(\".jar\")) type = oracle.oc4j.admin.management.shared.SharedModuleType.EJB;" +
      "  else if (fileName.endsWith(\".rar\")) type = oracle.oc4j.admin.management.shared.SharedModuleType.RAR;" +
      "  log.log(\"Type: \" + type);" +
      "  Map extraParams = new HashMap();" +
      "  extraParams.put(\"contextRoot\", path);" +
      "  oracle.oc4j.admin.internal.DeployerIF deployer = oracle.oc4j.admin.internal.DeployerFactory.getInstance(" +
      ((serverParam) ? "    server," : "") +
      "    new oracle.oc4j.admin.jmx.shared.util.DataSink(file.getPath())," +
      "    name," +
      "    type," +
      "    extraParams);" +
      "  log.log(\"Executing \" + deployer + \"...\");" +
      "  deployer.execute(true);" +
      "  log.log(\"Binding...\");" +
      "  oracle.oc4j.admin.internal.WebApplicationBinder binder = " +
      "    new oracle.oc4j.admin.internal.WebApplicationBinder(" + ((serverParam) ? "server" : "") + ");" +
      "  binder.bindWebApp(name, siteName);" +
      "}", ctClass));
  }

}
