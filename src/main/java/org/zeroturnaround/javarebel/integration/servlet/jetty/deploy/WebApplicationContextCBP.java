/*
 * Rewrites an org.mortbay HTTP web-application context with Javassist into an ApplicationDeployer.
 * doStart registers the resolved WAR file and stores it in __file, and doStop unregisters it. An
 * added undeploy closes the class loader, removes the context from its HTTP server, releases the
 * web app, destroys the context and deletes the file. Classes with no declared doStart are left
 * untouched, and the extract-WAR getter and setter are patched so that extraction is always on.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebApplicationContextCBP extends JavassistClassBytecodeProcessor {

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

    // Checking first keeps the interface and field from being added to a class that has no doStart
    // to hook.
    try {
      ctClass.getDeclaredMethod("doStart");
    } catch (NotFoundException e) {
      // no doStart method: leave the class untouched
      return;
    }

    ctClass.addInterface(cp.get((applicationDeployerClass == null ? (applicationDeployerClass = classForName("org.zeroturnaround.javarebel.ApplicationDeployer")) : applicationDeployerClass).getName()));

    String fieldFile = "__file";

    ctClass.addField(CtField.make("private File " + fieldFile + " = null;", ctClass));

    CtMethod doStartMethod = ctClass.getDeclaredMethod("doStart");

    // Failures to resolve or register are logged and swallowed, leaving __file null so that doStop
    // skips unregistering.
    doStartMethod.insertBefore("{" +
          "  try {" +
          "    File file = ResourceUtil.getFileFromPathOrURL(getWAR());" +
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

    CtMethod getExtractWARMethod = ctClass.getDeclaredMethod("getExtractWAR");
    // $_ is the getter's return value, so getExtractWAR reports true whatever it computed. For
    // example, after setExtractWAR(false) it still returns true.
    getExtractWARMethod.insertAfter("{$_ = true;}");

    CtMethod setExtractWARMethod = ctClass.getDeclaredMethod("setExtractWAR");
    // Whatever argument was passed, the _extract field ends up true after each call, matching the
    // forced getter.
    setExtractWARMethod.insertAfter("{_extract = true;}");

    CtMethod doStopMethod = ctClass.getDeclaredMethod("doStop");
    doStopMethod.insertBefore("{" +
           "  if (" + fieldFile + " != null)" +
           "    ApplicationIntegrationFactory.getInstance().unregisterApplication(" + fieldFile + ");" +
           "}");

    ctClass.addMethod(CtNewMethod.make("public boolean isUndeploySupported() {" +
           "  return true;" +
           "}", ctClass));

    // Adding a close() with an empty body lets undeploy compile its cast and call, and that call
    // has no effect.
    CtClass contextLoader = cp.get("org.mortbay.http.ContextLoader");
    contextLoader.addMethod(CtNewMethod.make("public void close() {}", contextLoader));

    // The order is: close the loader, then remove the context from the server. If removal returns
    // false it throws IllegalStateException and skips release, destroy and delete. Otherwise it
    // releases _webApp when set, destroys the context and deletes the stored file.
    ctClass.addMethod(CtNewMethod.make("public void undeploy() {" +
           "  ClassLoader loader = getClassLoader();" +
           "  if (loader instanceof org.mortbay.http.ContextLoader)" +
           "     ((org.mortbay.http.ContextLoader)loader).close();" +
           "  boolean result = getHttpServer().removeContext(this);" +
           "  if (!result)" +
           "    throw new IllegalStateException(\"Unable to remove mappings.\");" +
           "  if (_webApp != null)" +
           "     _webApp.release();" +
           "  destroy();" +
           "  " + (deployDirUtilClass == null ? (deployDirUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.DeployDirUtil")) : deployDirUtilClass).getName() + ".delete(" + fieldFile + ");" +
           "}", ctClass));
  }

  /**
   * ClassNotFoundException becomes an unchecked NoClassDefFoundError that carries the original
   * exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
