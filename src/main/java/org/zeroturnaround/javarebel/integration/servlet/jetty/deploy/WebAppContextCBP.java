/*
 * Rewrites a Jetty web-app context class with Javassist so that it acts as an ApplicationDeployer.
 * Before doStart runs, the context's war is resolved to a file, registered with
 * ApplicationIntegrationFactory and kept in the added __file field. After doStart returns,
 * availability is checked and the virtual hosts and connector roots are registered with
 * HostIntegration. doStop unregisters the stored file, and the added undeploy method stops the
 * context, removes it from the server's handler collection and hands the file to
 * DeployDirUtil.deleteWithRetry. The target class name picks org.mortbay.jetty or
 * org.eclipse.jetty.server names for every generated snippet.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppContextCBP extends JavassistClassBytecodeProcessor {

  /**
   * Resolved lazily by the ternaries in process and cached. Only its name is used, both for the
   * added interface and for the cast inside the doStart snippet.
   */
  static Class applicationDeployerClass;
  static Class deployDirUtilClass;

  /**
   * @param cp ClassPool for resolving classes.
   * @param classLoader ClassLoader for current class.
   * @param ctClass Current class for processing.
   * @throws Exception
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // True for any class other than the org.eclipse.jetty WebAppContext. For example,
    // org.mortbay.jetty.webapp.WebAppContext yields true, so the org.mortbay WebAppClassLoader
    // gets patched below.
    boolean jetty6 = !"org.eclipse.jetty.webapp.WebAppContext".equals(ctClass.getName());

    // Adding this interface is what makes the cast to ApplicationDeployer in the doStart snippet
    // valid. classForName throws NoClassDefFoundError if the interface cannot be found.
    ctClass.addInterface(cp.get((applicationDeployerClass == null ? (applicationDeployerClass = classForName("org.zeroturnaround.javarebel.ApplicationDeployer")) : applicationDeployerClass).getName()));

    String fieldFile = "__file";

    // Holds the file registered in doStart so that doStop and undeploy act on the same path. It
    // stays null when the war could not be resolved to a file.
    ctClass.addField(CtField.make("private File " + fieldFile + " = null;", ctClass));

    // Server and Connector are looked up under parentPkg, and handler classes under parentPkg +
    // ".handler". For example, the eclipse class gives
    // org.eclipse.jetty.server.handler.ContextHandlerCollection.
    String parentPkg = "org.mortbay.jetty";
    if ("org.eclipse.jetty.webapp.WebAppContext".equals(ctClass.getName())) {
      parentPkg = "org.eclipse.jetty.server";
    }

    String pkg = parentPkg + ".handler";

    CtMethod doStartMethod = ctClass.getDeclaredMethod("doStart");
    // Registration runs before the original doStart body. Any Throwable is logged and swallowed,
    // so a failed lookup never stops the context from starting and simply leaves __file null.
    doStartMethod.insertBefore("{" +
          "  try {" +
          "    File file = ResourceUtil.getFileFromPathOrURL(getWar());" +
          "    if (file != null) {" +
          "      ApplicationIntegrationFactory.getInstance().registerDeployer(file, (" +
                   (applicationDeployerClass == null ? (applicationDeployerClass = classForName("org.zeroturnaround.javarebel.ApplicationDeployer")) : applicationDeployerClass).getName() + ") this);" +
          "      " + fieldFile + " = file;" +
          "    }" +
          "  }" +
          "  catch (Throwable t) {" +
          "    LoggerFactory.getInstance().error(t);" +
          "  }" +
          "}");

    // Code added with Javassist insertAfter runs only when doStart returns normally, so host
    // registration happens only after a successful start.
    insertAfterDoStart(ctClass, doStartMethod, parentPkg);

    CtMethod doStopMethod = ctClass.getDeclaredMethod("doStop");
    // The null check skips unregistering for contexts whose war never resolved to a file.
    doStopMethod.insertBefore("{" +
           "  if (" + fieldFile + " != null)" +
           "    ApplicationIntegrationFactory.getInstance().unregisterApplication(" + fieldFile + ");" +
           "}");

    ctClass.addMethod(CtNewMethod.make("public boolean isUndeploySupported() {" +
           "  return true;" +
           "}", ctClass));

    // Stays empty for the eclipse class, so undeploy then only stops, removes and deletes.
    String classLoaderPatch = "";
    if (jetty6) {
      CtClass contextLoader = cp.get("org.mortbay.jetty.webapp.WebAppClassLoader");
      // Adds an empty close() to the loader class so that the cast and call generated in undeploy
      // compile. Because the body is empty, that call does nothing.
      contextLoader.addMethod(CtNewMethod.make("public void close() {}", contextLoader));
      classLoaderPatch = "  ClassLoader loader = getClassLoader();" +
           "  if (loader instanceof org.mortbay.jetty.webapp.WebAppClassLoader) {" +
           "     ((org.mortbay.jetty.webapp.WebAppClassLoader)loader).close();" +
           " }";
    }

    // undeploy first looks for a ContextHandlerCollection and falls back to any HandlerCollection.
    // It then stops this context before removing it from that collection and deleting the stored
    // file.
    ctClass.addMethod(CtNewMethod.make("public void undeploy() {" +
           "  " + parentPkg + ".Server server = getServer();" +
           "  " + pkg + ".HandlerCollection contexts = (" + pkg + ".HandlerCollection) server.getChildHandlerByClass(" + pkg + ".ContextHandlerCollection.class);" +
           "  if (contexts == null)" +
           "    contexts = (" + pkg + ".HandlerCollection) server.getChildHandlerByClass(" + pkg + ".HandlerCollection.class);" +
           classLoaderPatch +
           "  stop();" +
           "  contexts.removeHandler(this);" +
           "  " + (deployDirUtilClass == null ? (deployDirUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.DeployDirUtil")) : deployDirUtilClass).getName() + ".deleteWithRetry(" + fieldFile + ", 60, 1000);" +
           "}", ctClass));
  }

  /**
   * Availability is read from the _unavailable field for org.mortbay and from isAvailable()
   * otherwise, and a failed start throws before anything is registered. For each virtual host it
   * registers the host, then one root per connector, with https for SSL connectors and http
   * otherwise. For example, two hosts and two connectors give two registerHost and four
   * registerRoot calls. Null virtualHosts registers nothing.
   */
  private void insertAfterDoStart(CtClass ctClass, CtMethod doStartMethod, String parentPkg) throws CannotCompileException {
    String sslSocketConnector = "org.mortbay.jetty.security.SslSocketConnector";
    if ("org.eclipse.jetty.webapp.WebAppContext".equals(ctClass.getName())) {
      sslSocketConnector = "org.eclipse.jetty.server.ssl.SslConnector";
    }
    doStartMethod.insertAfter("{" +
          "  if (" + ("org.mortbay.jetty".equals(parentPkg) ? "_unavailable" : "!isAvailable()") + ") {" +
          "    throw new RuntimeException(\"Failed startup of context \" + this);" +
          "  }" +
          "  HostIntegration hIntegration = HostIntegrationFactory.getInstance();" +
          "  " + parentPkg + ".Server server = getServer();" +
          "  " + parentPkg + ".Connector[] connectors = server.getConnectors();" +
          "  String[] virtualHosts = getVirtualHosts();" +
          "  if(virtualHosts != null) {" +
          "    for (int i = 0; i < virtualHosts.length; i++) {" +
          "      String virtualHost = virtualHosts[i];" +
          "      String host = virtualHost;" +
          "      hIntegration.registerHost(host, virtualHost, hIntegration.getDeployer(null));" +
          "      if (connectors != null && connectors.length > 0) {" +
          "        for (int j = 0; j < connectors.length; j++) {" +
          "          " + parentPkg + ".Connector connector = connectors[j];" +
          "          String scheme = connector instanceof " + sslSocketConnector + " ? \"https\" : \"http\";" +
          "          hIntegration.registerRoot(host, scheme, virtualHost, connector.getPort());" +
          "        }" +
          "      }" +
          "    }" +
          "  }" +
          "}");
  }

  /**
   * Resolves the class with Class.forName and rethrows a missing class as NoClassDefFoundError
   * with the original exception as its cause, so callers need no checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
