/*
 * Uses Javassist to patch the server's web application context class so the servlet integration
 * can track the context and see extra resources. process runs the base processor first. It then
 * imports packages for the injected source and rewrites resource lookup, JSP staleness, start-up,
 * destroy and the classpath string. It can also add virtual directory mappings. The context is
 * registered before registerDefaultServlet runs and unregistered after destroy. The start-up code
 * that gets added depends on whether a certain method or field is present in the patched class.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weblogic.JrExtraPaths;

public class WebAppServletContextCBP extends BaseServletContextImplClassBytecodeProcessor {

  @Override
public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);

    // Javassist compiles the injected strings against these imports, so short names such as
    // ServletIntegration, Collection, URL, Library and Source resolve only because of them. The
    // last import brings in a single class, which the start-up hook needs for its cast.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.application.library");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage(JrWebFragmentLoader.class.getName());

    processResources(cp, ctClass);
    processInit(cp, ctClass);
    processDestroy(ctClass);
    processClassPath(ctClass);

    // WL FileServlet FilePathAdapter support
    if (ConfigurationFactory.getInstance().isPluginEnabled("fileservlet_plugin")) {
      processForFileServlet(cp, cl, ctClass);
    }
  }

  /**
   * Makes the context implement JrExtraPaths. getExtraPaths returns the config manager's virtual
   * directory mappings, or null when the module or its config manager is not set, so callers must
   * handle null.
   */
  private void processForFileServlet(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrExtraPaths.class.getName()));
    ctClass.addMethod(CtMethod.make(
      "public Map getExtraPaths() {" +
      "  if (getWebAppModule() != null && getWebAppModule().getWebAppConfigManager() != null)" +
      "    return getWebAppModule().getWebAppConfigManager().getVirtualDirectoryMappings();" +
      "  return null;" +
      "}", ctClass));
  }

  /**
   * In the inserted code, $_ is the original result, $0 the context and $1 the requested path. A
   * result is dropped only when the path starts with '/' and the integration marks it as replaced
   * but cannot find it: '/old.jsp' replaced and missing yields null, while 'old.jsp' or '' keeps
   * the server's result. In isResourceStale, a true answer from handleJspUpdate forces the
   * resource to count as stale; otherwise the original check runs.
   */
  private void processResources(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // getResourceAsSource is used for the resources and jars
    ctClass.getDeclaredMethod("getResourceAsSource", new CtClass[] {cp.get(String.class.getName()), CtClass.booleanType}).
    insertAfter("if ($_ != null) {" +
                "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
                "  RebelServletContext servletContext = (" + RebelServletContext.class.getName() + ") $0;" +
                "  if (($1 != null) && ($1.length() >= 1) && ($1.charAt(0) == '/'))" +
                "    if (integration.isResourceReplaced(servletContext, $1) && integration.getResource(servletContext, $1) == null)" +
                "      $_ = null;" +
                "}" +
                "return $_;");

    // Allow rebel to override compiled jsp
    ctClass.getDeclaredMethod("isResourceStale").
      insertBefore("{" +
                   "  if (" + JspUpdateUtil.class.getName() + ".handleJspUpdate($0, getRootTempDir(), $1))" +
                   "    return true;" +
                   "}");
  }

  private void processInit(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("registerDefaultServlet");
    // Inserted at the start, so the context is registered before the original body runs;
    // processDestroy undoes this.
    m.insertBefore("{" +
                   "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
                   "  integration.registerServletContext((" + RebelServletContext.class.getName() + ") $0);" +
                   "}");
    // If there is no registerServlet(String, String, String, Map) method, the web fragment code is
    // added; a class that has this method skips it.
    boolean isWl12c = !JavassistUtil.hasDeclaredMethod(cp, ctClass,
          "registerServlet", new String[]{String.class.getName(), String.class.getName(), String.class.getName(), Map.class.getName()});
    if (isWl12c) {
      // Each fragment descriptor URL is cut back to its root and registered:
      // jar:file:/lib/a.jar!/META-INF/web-fragment.xml becomes jar:file:/lib/a.jar!/, and URLs
      // with other endings are skipped. The cast needs fragments to implement JrWebFragmentLoader,
      // which WebFragmentLoaderCBP adds. Each source for /META-INF/resources is then registered by
      // its code source URL.
      m.insertAfter("{" +
      "  Collection fragments = this.war.getWebFragments();" +
      "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "  if (!fragments.isEmpty()) {" +
      "    for (Iterator i = fragments.iterator(); i.hasNext(); ) {" +
      "      JrWebFragmentLoader wfl = (JrWebFragmentLoader) i.next();" +
      "      URL url = wfl.jrGetResourceUrl();" +
      "      String s = url.toString();" +
      "      if (s.endsWith(\"META-INF/web-fragment.xml\")) {" +
      "        s = s.substring(0, s.length() - \"META-INF/web-fragment.xml\".length());" +
      "        integration.registerAdditionalWebResources((" + RebelServletContext.class.getName() + ") $0, new URL(s));" +
      "      }" +
      "    }" +
      "  }" +
      "  Enumeration e = war.getClassFinder().getSources(\"/META-INF/resources\");" +
      "  while(e!= null && e.hasMoreElements()){" +
      "    Object o = e.nextElement();" +
      "    integration.registerAdditionalWebResources((" + RebelServletContext.class.getName() + ") $0, ((Source)o).getCodeSourceURL());" +
      "  }" +
      "}");
    }

    // A libraryManager field adds this code, which can be added alongside the fragment code. A
    // library location with a WEB-INF directory and no rebel.xml web sources of its own is
    // registered. This happens only when the context has replaced resources and
    // /WEB-INF/classes/rebel.xml resolves.
    boolean wl105 = JavassistUtil.hasDeclaredField(ctClass, "libraryManager");
    if (wl105) {
      m.insertAfter("{" +
      "  if (libraryManager != null) {" +
      "    Library[] libraries= libraryManager.getReferencedLibraries();" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelXmlIntegration xmlIntegration = RebelXmlIntegrationFactory.getInstance();" +
      "     if (" +
     "        libraries != null " +
     "         && integration.hasReplacedResources((" + RebelServletContext.class.getName() + ")$0) " +
     "         && integration.getTransparentResource((" + RebelServletContext.class.getName() + ")$0, \"/WEB-INF/classes/rebel.xml\") != null " +
     "     ) {" +
     "       for (int i=0; i < libraries.length; i++) {" +
     "         File warRoot = libraries[i].getLocation();" +
     "         if (new File(warRoot, \"WEB-INF\").exists() && xmlIntegration.getRebelWebSources(warRoot) == null)" +
     "           integration.registerAdditionalWebResources((" + RebelServletContext.class.getName() + ") $0, warRoot);" +
     "       }" +
     "     }" +
      "  }" +
      "}");
    }
  }

  private void processDestroy(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("destroy").
      insertAfter("{" +
                  "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
                  "  integration.unregisterServletContext((" + RebelServletContext.class.getName() + ") $0);" +
                  "}");
  }

  private void processClassPath(CtClass ctClass) throws CannotCompileException, NotFoundException {

    CtMethod origMethod = ctClass.getDeclaredMethod("getFullClasspath");
    // setBody discards the original body, so the original code is saved as __getFullClasspath and
    // called from the new body.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__getFullClasspath", ctClass, null);
    ctClass.addMethod(copyMethod);
    // The Rebel URLs are turned into a classpath string, joined with the original one (the Rebel
    // part is passed first) and cleaned. If the URLs are null the original string is returned; if
    // something throws, the error is logged and the original string is returned.
    origMethod.setBody("{" +
                      "  String result = __getFullClasspath();" +
                      "  try {" +
                      "    Integration integration = IntegrationFactory.getInstance();" +
                      "    java.net.URL[] urls = integration.getRebelURLs(getServletClassLoader(), false);" +
                      "    if (urls != null) {" +
                      "      result = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), result);" +
                      "      result = weblogic.utils.io.FilenameEncoder.cleanClasspath(result);" +
                      "    }" +
                      "  } catch (Throwable t) {" +
                      "    LoggerFactory.getInstance().error(t);" +
                      "  }" +
                      "  return result;" +
                      "}");
  }
}
