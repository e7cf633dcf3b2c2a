/*
 * Rewrites a web container's application class with Javassist so its servlet context registers
 * itself with ServletIntegrationFactory and unregisters itself again. It also serves replaced
 * resources through getRealPath and getModuleContainer, and can add a file-serving servlet mapped
 * at "/". process is the entry point: it returns at once when the marker method
 * __shouldDefineRebelServlet is already declared, then runs the helpers in a fixed order. The
 * helpers share state only through members injected into the class, chiefly the __hasRebelServlet
 * field, which the servlet-adding code sets and which containsTargetMapping and
 * getServletRegistrations read. doRequestIntegration splits handleRequest into a wrapper and a
 * renamed copy so that before-request and finally events fire around each request with the
 * application class loader set.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.fileservlet.FileServlet;
import org.zeroturnaround.javarebel.integration.fileservlet.JakartaFileServlet;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.NoConflict;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

/**
 * Each helper finds members by name and falls back or skips when a name is missing, so one
 * processor covers classes with different member sets; missing mandatory members surface as
 * NotFoundException from process.
 */
public class WebappCBP extends BaseServletContextImplClassBytecodeProcessor {

  /**
   * Name of the generated private method that decides whether to add the file servlet; because it
   * is declared on the class, process also uses it as a marker that the class was already
   * rewritten.
   */
  private final static String shouldDefineRebelServlet = "__shouldDefineRebelServlet";
  private static final String hasRebelServlet = "__hasRebelServlet";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Only a NotFoundException lets processing continue, so a class that already declares the
      // marker is not instrumented twice.
      ctClass.getDeclaredMethod(shouldDefineRebelServlet);
      return;
    } catch (NotFoundException e) {}

    super.process(cp, cl, ctClass);

    // Package imports let the injected source use short names such as ServletIntegrationFactory
    // and RebelServletContext; they must be in the pool before any insertBefore or insertAfter
    // compiles source.
    cp.importPackage("org.zeroturnaround.javarebel");
    JavassistUtil.importUsedPackage(cp, ctClass);

    // Both calls look up required methods (destroy, and initializeExtensionProcessors or
    // loadServletManager), and a NotFoundException from them ends process before the later steps
    // run.
    registerServletContext(cp, ctClass);
    unregisterServletContext(ctClass);
    
    // The file servlet step is optional: a NoClassDefFoundError or any Exception is only logged,
    // so request integration and the resource patches below still run.
    try {
      if (ConfigurationFactory.getInstance().isPluginEnabled("fileservlet_plugin")) {
        registerRebelServlet(cp, cl, ctClass);
      }
    } catch (NoClassDefFoundError ex) {
      LoggerFactory.getLogger("WebSphere").error(ex.getMessage(), ex);
    } catch (Exception ex) {
      LoggerFactory.getLogger("WebSphere").errorEcho(ex);
    }

    // May return without changes when handleRequest contains no isSecurityEnabled call.
    doRequestIntegration(cp, ctClass);

    try {
      // Only the overload taking two Strings is patched; when the class does not declare it, the
      // NotFoundException is ignored and nothing is inserted.
      CtMethod realPathMethod = ctClass.getDeclaredMethod("getRealPath", cp.get(new String[]{String.class.getName(), String.class.getName()}));
      // $0 is this and $1 the first path argument; when the integration reports that path as
      // replaced, its real path is returned before the container's own lookup, otherwise the
      // original body runs unchanged.
      realPathMethod.insertBefore(
        "{" +
        "  if ($0 instanceof RebelServletContext) {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext servletContext = (RebelServletContext) $0;" +
        "    if (integration.isResourceReplaced(servletContext, $1))" +
        "      return integration.getRealPath(servletContext, $1);" +
        "  }" +
        "}"
      );
    } catch (NotFoundException ex) { /* ignore */ }

    // Source text of a class literal, spliced as the third argument of wrapContainer; the wsspi
    // Entry type is used when the class pool can resolve it, otherwise the api package name stays.
    String entryClass = "com.ibm.ws.adaptable.module.api.Entry.class";
    if(cp.getOrNull("com.ibm.wsspi.adaptable.module.Entry") != null) {
      entryClass = "com.ibm.wsspi.adaptable.module.Entry.class";
    }
 
    try {
      // $_ holds the value getModuleContainer is about to return; when it is non-null and the
      // context has replaced resources it is swapped for the wrapped container.
      ctClass.getDeclaredMethod("getModuleContainer").insertAfter(
        "{" +
        "  if ($_ != null && ServletIntegrationFactory.getInstance().hasReplacedResources((RebelServletContext) this)) {" +
        "    $_ = "  + WasJspUtil.class.getName() + ".wrapContainer($_, (RebelServletContext)this, " + entryClass + ");" +
        "  }" +
        "}"
      );
    } catch (NotFoundException ex) { /* ignore */ }

  }

  private void unregisterServletContext(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m;
    m = ctClass.getDeclaredMethod("destroy");
    String insert =
      "{" +
      "  ServletIntegrationFactory.getInstance().unregisterServletContext((RebelServletContext) $0);" +
      "}";
    // Inserted at the start of destroy, so the context is unregistered before the container's own
    // teardown code runs.
    m.insertBefore(insert);
  }

  /**
   * Inserts the registration call and, depending on which field the class declares, code that
   * registers each jar under WEB-INF/lib as an extra web resource root.
   */
  private void registerServletContext(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m;
    // Stays empty when neither field is declared; then only the bare registration call is
    // inserted.
    String fragmentInit = "";

    try {
      // The metaInfResourceFinder field selects the container-based scan; the imports let that
      // injected code name Entry, Iterator and URL without qualification.
      ctClass.getDeclaredField("metaInfResourceFinder");
      cp.importPackage("com.ibm.wsspi.adaptable.module");
      cp.importPackage("com.ibm.ws.adaptable.module.api");
      cp.importPackage("java.io");
      cp.importPackage("java.net");
      cp.importPackage("java.util");

      // Walks the WEB-INF/lib entries of the module container, adapts each ".jar" entry to a
      // Container and registers a URL built from its physical path; for example a physical path
      // /apps/lib/a.jar gives jar:file:/apps/lib/a.jar!/. The whole block is skipped when
      // SKIP_META_INF_RESOURCES_PROCESSING is true, and any exception is logged and ends the scan.
      fragmentInit = 
        "if (this.container != null && !com.ibm.wsspi.webcontainer.WCCustomProperties.SKIP_META_INF_RESOURCES_PROCESSING) {" +
        "  Entry webinfLib = this.container.getEntry(\"WEB-INF/lib\");" +
        "  if (webinfLib != null) {" +
        "    try {" +
        "      com.ibm.wsspi.adaptable.module.Container webinfLibDir = (com.ibm.wsspi.adaptable.module.Container)webinfLib.adapt(com.ibm.wsspi.adaptable.module.Container.class);" +
        "      if (webinfLibDir != null) {" +
        "        for (Iterator i = webinfLibDir.iterator(); i.hasNext(); ) {" +
        "          Entry entry = (Entry) i.next();" +
        "          if (entry.getPath().endsWith(\".jar\")) {" +
        "            com.ibm.wsspi.adaptable.module.Container c = (com.ibm.wsspi.adaptable.module.Container)entry.adapt(com.ibm.wsspi.adaptable.module.Container.class);" +
        "            if (c != null) {" +
        "              String physicalPath = c.getPhysicalPath();" +
        "              if (physicalPath != null) {" +
        "                RebelServletContext sc = (RebelServletContext) $0;" +
        "                ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, new URL(\"jar:\" + new java.io.File(physicalPath).toURI().toURL().toString() + \"!/\"));" +
        "              }" +
        "            }" +
        "          }" +
        "        }" +
        "      }" +
        "    }" +
        "    catch (Exception e) {" +
        "      LoggerFactory.getLogger(\"WebSphere\").error(e);" +
        "    }" +
        "  }" +
        "}";
    } catch (NotFoundException e) {}
     
    // An empty string means the first field was absent, so the file-system variant is tried only
    // then.
    if ("".equals(fragmentInit)) {
      try {
        ctClass.getDeclaredField("metaInfCache");
        cp.importPackage("java.io");
        cp.importPackage("java.net");

        // Resolves /WEB-INF/lib to a real directory with getTransparentRealPath and registers
        // every regular file ending in ".jar" as a jar:...!/ URL, skipping directories and other
        // files; failures are logged rather than thrown.
        fragmentInit =
          "if (!com.ibm.wsspi.webcontainer.WCCustomProperties.SKIP_META_INF_RESOURCES_PROCESSING) {" +
          "  try {" +
          "    RebelServletContext sc = (RebelServletContext) $0;" +
          "    String libPath = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, \"/WEB-INF/lib\");" +
          "    if (libPath != null) {" +
          "      java.io.File libDir = new java.io.File(libPath);" +
          "      if (libDir.exists()) {" +
          "        java.io.File[] libs = libDir.listFiles();" +
          "        for (int i = 0; i < libs.length; i++) {" +
          "          java.io.File f = libs[i];" +
          "          if (f.isDirectory() || !f.getName().endsWith(\".jar\")) continue;" +
          "          ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, new URL(\"jar:\" + f.toURI().toURL().toString() + \"!/\"));" +
          "        }" +
          "      }" +
          "    }" +
          "  }" +
          "  catch (Exception e) {" +
          "    LoggerFactory.getLogger(\"WebSphere\").error(e);" +
          "  }" +
          "}";
      } catch (NotFoundException e) {}
    }

    try {
      // initializeExtensionProcessors gets the registration and the jar scan before its original
      // body; the loadServletManager fallback gets registration only, and if neither method exists
      // the NotFoundException propagates.
      m = ctClass.getDeclaredMethod("initializeExtensionProcessors");
      m.insertBefore(
        "RebelServletContext sc = (RebelServletContext) $0;" +
        "ServletIntegrationFactory.getInstance().registerServletContext(sc);" +
        fragmentInit + 
        ""
      );
    } catch(NotFoundException e) {
      m = ctClass.getDeclaredMethod("loadServletManager");
      m.insertBefore("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0);");
    }
  }

  private void registerRebelServlet(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m;

    try {
      // Without a config field nothing is added, not even the marker method, so the early-return
      // check in process never matches such a class.
      ctClass.getDeclaredField("config");
    } catch (NotFoundException e) { return; }

    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.ws.webcontainer.util");
    cp.importPackage("com.ibm.ws.util");

    ctClass.addField(new CtField(CtClass.booleanType, hasRebelServlet, ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "private boolean " + shouldDefineRebelServlet + "() {" +
      "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "  if (!integration.hasReplacedResources((RebelServletContext) $0)) {" +
      "    return false;" +
      "  }" +
      "  Collection mappings = config.getServletMappings().values();" +
      "  Iterator it = mappings.iterator();" +
      "  while (it.hasNext()) {" +
      "    Collection list = (Collection) it.next();" +
      "    Iterator it2 = list.iterator();" +
      "    while (it2.hasNext()) {" +
      "      Object mappingObject = it2.next();" +
      "      String mappingPath = null;" +
      "      if (mappingObject instanceof String) {" +
      "        mappingPath = (String) mappingObject;" +
      "      } else {" +
      "        com.ibm.ws.webcontainer.servlet.ServletMapping mapping = (com.ibm.ws.webcontainer.servlet.ServletMapping) mappingObject;" +
      "        mappingPath = mapping.getUrlPattern();" +
      "      }" +
      "      if (\"/\".equals(mappingPath) || \"/*\".equals(mappingPath))" +
      "        return false;" +
      "    }" +
      "  }" +
      "  return true;" +
      "}", ctClass));

    String fileServletName = "defaultServlet";

    // The jakarta variant of the servlet is chosen when the class implements
    // jakarta.servlet.ServletContext, otherwise the javax one.
    String fileServletClass = JavassistUtil.implementsInterface(ctClass, "jakarta.servlet.ServletContext") ?
      JakartaFileServlet.class.getName() :
      FileServlet.class.getName();

    String fileServletUrlPattern = "/";

    // createServletWrappers is preferred; initializeTargetMappings is the fallback and must exist,
    // or getDeclaredMethod throws.
    CtMethod servletInitMethod = null;
    try {
      servletInitMethod = ctClass.getDeclaredMethod("createServletWrappers");
    } catch (NotFoundException e) { }
    if (servletInitMethod == null) {
      servletInitMethod = ctClass.getDeclaredMethod("initializeTargetMappings");
    }
    // Set during source generation by searchMethod, not at runtime; it decides whether the
    // reflective extendedDocumentRoot fallback is compiled into the injected code at all.
    final AtomicBoolean found = new AtomicBoolean(false);

    // The injected code runs inside a monitor named after this object's identity hash, which
    // containsTargetMapping checks so it does not remove mappings while they are being added here.
    // When the servlet should be defined it builds a config named defaultServlet with
    // welcomeFiles, listings, servletMappings and extraPaths init parameters, each list joined
    // with "|" (welcome files index.html and index.jsp give "index.html|index.jsp"), then adds the
    // servlet, maps it to "/" and sets the field. Any Throwable is logged, and the monitor is
    // always exited in finally.
    servletInitMethod.insertBefore(
      "{" +
      "  String monitorName = \"was-add-rebel-servlet-\" + System.identityHashCode(this); " +
      "  " + MonitorUtil.class.getName() + ".enter(monitorName);" +
      "  try {" +
      "    boolean shouldDefine = "  + shouldDefineRebelServlet + "();" +
      "    if (LoggerFactory.getLogger(\"WebSphere\").isEnabled()) {" +
      "      try {" +
      "        LoggerFactory.getLogger(\"WebSphere\").info(\"Websphere Integration: Servlet mappings: \" + config.getServletMappings());" +
      "        LoggerFactory.getLogger(\"WebSphere\").info(\"Websphere Integration: Rebel Servlet should be added: \" + shouldDefine);" +
      "      } catch (Throwable e) {" +
      "        LoggerFactory.getLogger(\"WebSphere\").error(e);" +
      "      }" +
      "    }" +
      "    String name = \"" + fileServletName + "\";" +
      "    if (shouldDefine) {" +
      "      com.ibm.ws.webcontainer.servlet.ServletConfig info = " +
      "          (com.ibm.ws.webcontainer.servlet.ServletConfig) webExtensionProcessor.createConfig(name);" +
      "      info.setName(name);" +
      "      info.setServletName(name);" +
      "      info.setClassName(\"" + fileServletClass + "\");" +
      "      Map initParams = new HashMap();" +
      "      if (this.getConfiguration().getWelcomeFileList() != null) {" +
      "        List welcomeFiles = getConfiguration().getWelcomeFileList();" +
      "        StringBuffer sb = new StringBuffer();" +
      "        for (Iterator i = welcomeFiles.iterator(); i.hasNext(); ) {" +
      "          String s = (String) i.next();" +
      "          sb.append(s);" +
      "          if (i.hasNext())" +
      "            sb.append(\"|\");" +
      "        }" +
      "        initParams.put(\"welcomeFiles\", sb.toString());" +
      "      }" +
      "      initParams.put(\"listings\", Boolean.toString(config.isDirectoryBrowsingEnabled()));" +
      "      if (config.getServletMappings() != null) {" +
      "        Map servletMappings = config.getServletMappings();" +
      "        StringBuffer sb = new StringBuffer();" +
      "        for (Iterator i = servletMappings.keySet().iterator(); i.hasNext(); ) {" +
      "          String s = (String) i.next();" +
      "          for (Iterator j = ((List)servletMappings.get(s)).iterator(); j.hasNext(); ) {" +
      "            Object mappingObject = j.next();" +
      "            String mappingPath = null;" +
      "            if (mappingObject instanceof String) {" +
      "              mappingPath = (String) mappingObject;" +
      "            } else {" +
      "              com.ibm.ws.webcontainer.servlet.ServletMapping mapping = (com.ibm.ws.webcontainer.servlet.ServletMapping) mappingObject;" +
      "              mappingPath = mapping.getUrlPattern();" +
      "            }" +
      "            if (sb.length() > 0)" +
      "              sb.append(\"|\");" +
      "            sb.append(mappingPath);" +
      "          }" +
      "        }" +
      "        initParams.put(\"servletMappings\", sb.toString());" +
      "      }" +
      "      List searchPaths = new ArrayList();" +
      "      List searchPath = null;" +
      (searchMethod(ctClass, "getEDRsearchPathVector", found) ?
        "  searchPath = getEDRsearchPathVector();" +
        "  if (searchPath != null) {" +
        "    searchPaths.addAll(searchPath);" +
        "  }" : "") +
      (searchMethod(ctClass, "getStaticDocumentRootUtils", found) ?
        "  DocumentRootUtils sdr = getStaticDocumentRootUtils();" +
        "  searchPath = sdr.getpfedrSearchPath();" +
        "  if (searchPath != null) {" +
        "    searchPaths.addAll(searchPath);" +
        "  }" +
        "  searchPath = sdr.getedrSearchPath();" +
        "  if (searchPath != null) {" +
        "    searchPaths.addAll(searchPath);" +
        "  }" : "") +
      (searchMethod(ctClass, "getJSPDocumentRootUtils", found) ?
        "  DocumentRootUtils jsdr = getJSPDocumentRootUtils();" +
        "  searchPath = jsdr.getpfedrSearchPath();" +
        "  if (searchPath != null) {" +
        "    searchPaths.addAll(searchPath);" +
        "  }" +
        "  searchPath = jsdr.getedrSearchPath();" +
        "  if (searchPath != null) {" +
        "    searchPaths.addAll(searchPath);" +
        "  }" : "") +
      // fallback to extendedDocumentRoot
      (!found.get()? 
        "  try {" +
        "    ExtendedDocumentRootUtils edr = new ExtendedDocumentRootUtils(this, (String)getConfiguration().getFileServingAttributes().get(\"extendedDocumentRoot\"));" +
        "    Field f = edr.getClass().getDeclaredField(\"searchPath\");" +
        "    f.setAccessible(true);" +
        "    searchPath = (List) f.get(edr);" +
        "    if (searchPath != null) {" +
        "      searchPaths.addAll(searchPath);" +
        "    }" +
        "  } catch (Exception e) {" +
        "    LoggerFactory.getLogger(\"WebSphere\").error(\"Could not get extendedDocumentRoot:\", e);" +
        "  }"
        : "") +
      "      StringBuffer sb = new StringBuffer();" +
      "      for (int i = 0; i < searchPaths.size(); i++) {" +
      "        if (sb.length() > 0)" +
      "          sb.append(\"|\");" +
      "        sb.append(searchPaths.get(i));" +
      "      }" +
      "      initParams.put(\"extraPaths\", sb.toString());" +
      "      info.setInitParams(initParams);" +
      "      config.addServletInfo(name, info);" +
      "      config.addServletMapping(name, \"" + fileServletUrlPattern + "\");" +
      "      " + hasRebelServlet + " = true;" +
      "    }" +
      "  } catch (Throwable e) {" +
      "    LoggerFactory.getLogger(\"WebSphere\").error(\"Could not register Rebel Servlet:\", e);" +
      "  } finally {" +
      "    " + MonitorUtil.class.getName() + ".exit(monitorName);" +
      "  }" +
      "}");

    try {
      m = ctClass.getDeclaredMethod("containsTargetMapping");
      m.insertBefore(
        "String monitorName = \"was-add-rebel-servlet-\" + System.identityHashCode(this);" +
        "if (" + hasRebelServlet + " &&" +
        " \"/*\".equals($1)" +
        "     && " + MonitorUtil.class.getName() + ".isActive(\"" + WasServletConfigCBP.ADD_MAPPING_MONITOR + "\")" +
        "    && !" + MonitorUtil.class.getName() + ".isActive(monitorName)" +
        ") {" +
        "  LoggerFactory.getLogger(\"WebSphere\").log(\"Websphere Integration: removing Rebel Servlet\");" +
        "  LoggerFactory.getLogger(\"WebSphere\").info(\"Servlet removed by:\", new Throwable());" +
        "  requestMapper.removeMapping(\"/*\");" +
        "  " + hasRebelServlet + " = false;" +
        "}"
      );
    } catch (NotFoundException ex) {
    }

    // After target mappings are set up, the defaultServlet wrapper, when it exists, gets the class
    // loader that loaded ServletContext as its target class loader.
    m = ctClass.getDeclaredMethod("initializeTargetMappings");
    m.insertAfter(
      "{" +
      "  com.ibm.wsspi.webcontainer.servlet.IServletWrapper isw = getServletWrapper(\"" + fileServletName + "\");" +
      "  if (isw != null) {" +
      "    isw.setTargetClassLoader(ServletContext.class.getClassLoader());" +
      "  }" +
      "}"
    );

    // In getServletRegistrations the map returned by getServletInfoMap is copied and
    // defaultServlet removed from the copy while the field is true, so the container's own map is
    // not modified.
    CtMethod registrationsMethod = JavassistUtil.getDeclaredMethod(ctClass, "getServletRegistrations");
    if (registrationsMethod != null) {
      registrationsMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getServletInfoMap".equals(m.getMethodName())) {
            m.replace(
                "Map map = $proceed($$);" +
                    "if (" + hasRebelServlet + ") {" +
                    "  map = new HashMap(map);" +
                    "  map.remove(\"" + fileServletName + "\");" +
                    "}" +
                    "$_ = map;");
          }
        }
      });
    }
  }

  /**
   * Returns whether the class declares the method and sets the flag on a match; it never clears
   * the flag, so after several calls it records whether any of them matched.
   */
  public boolean searchMethod(CtClass klass, String method, AtomicBoolean foundFlag) {
    if (JavassistUtil.hasDeclaredMethod(klass, method)) {
      foundFlag.set(true);
      return true;
    }
    return false;
  }
  

  private void doRequestIntegration(ClassPool cp, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // ThreadContextHelper is imported from whichever of the two packages the class pool can
    // resolve.
    if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
      cp.importPackage("com.ibm.ws.webcontainer.util");
    } else {
      cp.importPackage("com.ibm.wsspi.webcontainer.util");
    }

    CtClass wmmd = cp.get("com.ibm.wsspi.webcontainer.metadata.WebModuleMetaData");

    // logic for WebSphere 8 and higher
    boolean was8 = JavassistUtil.hasDeclaredMethod(wmmd, "getCollaboratorComponentMetaData");


    // Local variable names used in the injected source; the wrapper body set below repeats
    // __oldCL, __cl and __beforeCalled literally, so renaming one means changing both places.
    String oldCL = "__oldCL";
    String appCl = "__cl";
    String beforeCalled = "__beforeCalled";

    // Lookup order is the javax signature, then the jakarta signature, then any method named
    // handleRequest, which throws when none exists.
    CtMethod handleRequestMethod = JavassistUtil.getDeclaredMethod(ctClass, "handleRequest", new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse", "com.ibm.wsspi.http.HttpInboundConnection" });
    
    if(handleRequestMethod == null) {
      handleRequestMethod = JavassistUtil.getDeclaredMethod(ctClass, "handleRequest", new String[] { "jakarta.servlet.ServletRequest", "jakarta.servlet.ServletResponse", "com.ibm.wsspi.http.HttpInboundConnection" });
      if(handleRequestMethod == null) {
        handleRequestMethod = ctClass.getDeclaredMethod("handleRequest");
      }
    }

    CtMethod origMethod = NoConflict.getXRebelCopyInstead(handleRequestMethod);
    // The copy, renamed __handleRequest, receives the request hooks; origMethod later gets a new
    // body that only calls this copy.
    CtMethod m = CtNewMethod.copy(origMethod, "__handleRequest", ctClass, null);

    // A one-element array so the anonymous ExprEditor can write to it; each isSecurityEnabled call
    // overwrites it, so the last call found wins.
    final int[] linenumber = new int[1];
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m)
      throws CannotCompileException {
        if ("isSecurityEnabled".equals(m.getMethodName()))
          linenumber[0] = m.getLineNumber();
      }
    });

    int ln = linenumber[0];
    // Zero means no isSecurityEnabled call was found; the copy has not been added to the class
    // yet, so returning here leaves handleRequest unchanged.
    if (ln == 0) {
      LoggerFactory.getLogger("WebSphere").info("No isSecurityEnabled() invocation found in " + ctClass.getName() + "." + m.getName() + "()");
      return;
    }

    // An extra boolean[] parameter lets the copy report back to the wrapper whether its
    // before-request code finished.
    m.addParameter(cp.get(boolean[].class.getName()));

    ctClass.addMethod(m);

    m.addLocalVariable(beforeCalled, cp.get(boolean[].class.getName()));
    
    // the flag array is passed in as the last parameter
    m.insertBefore("" +  beforeCalled + " = $" + m.getParameterTypes().length + ";");

    // At the isSecurityEnabled line the copy fires the raw request and returns early if that
    // returns true, leaving the flag false. Otherwise it sets the application class loader on the
    // thread, fires before-request and restores the previous loader in finally. When
    // getClassLoader returns null the loader is neither set nor restored. The flag is set only
    // after all of this completes without an exception.
    m.insertAt(ln,
      "{" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  RebelServletContext __sc = (RebelServletContext) this;" +
      "  if (__ri.fireRawRequest(__sc, $1, $2))" +
      "    return;" +
      "  ClassLoader " + oldCL +  " = Thread.currentThread().getContextClassLoader();" +
      "  ClassLoader " + appCl + " = getClassLoader();" +
      "  if (" + appCl + " == null) {" +
      "    " + oldCL + " = null;" +
      "  }" +
      "  try {" +
      "    if (" + appCl + " != null) {" +
      "      ThreadContextHelper.setClassLoader(" + appCl + ");" +
      "    } " +
      (was8 ? "    this.webAppNameSpaceCollab.preInvoke(getModuleMetaData().getCollaboratorComponentMetaData());" : "") +
      "    __ri.fireBeforeRequest(__sc);" +
      "  }" +
      "  finally {" +
      "    if (" + oldCL + " != null) {" +
      "      ThreadContextHelper.setClassLoader(" + oldCL + ");" +
      "    }" +
      (was8 ? "    this.webAppNameSpaceCollab.postInvoke();" : "") +
      "  }" +
      "  " + beforeCalled + "[0] = true;" +
      "}");

    CodeAttribute ca = m.getMethodInfo().getCodeAttribute();
    ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));

    // The original method becomes a wrapper: it allocates the flag, calls the copy with all
    // original arguments plus the flag, and in finally fires request-finally only when the flag
    // was set, with the same class loader swap. Exceptions thrown by the copy still propagate
    // after the finally block.
    origMethod.setBody(
      "{" +
      "  boolean[] __beforeCalled = new boolean[1];" +
      "  try {" +
      "    __handleRequest($$, __beforeCalled);" +
      "  }" +
      "  finally {" +
      "    RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "    RebelServletContext __sc = (RebelServletContext) this;" +
      "    ClassLoader __oldCL = Thread.currentThread().getContextClassLoader();" +
      "    ClassLoader __cl = getClassLoader();" +
      "    if (__cl == null)" +
      "      __oldCL = null;" +
      "    if (__beforeCalled[0]) {" +
      "      try {" +
      "        if (__cl != null) {" +
      "          ThreadContextHelper.setClassLoader(__cl);" +
      "        } " +
      "         __ri.fireRequestFinally(__sc);" +
      "      }" +
      "      finally {" +
      "        if (__oldCL != null)" +
      "          ThreadContextHelper.setClassLoader(__oldCL);" +
      "      }" +
      "    }" +
      "  }" +
      "}"
    );
  }
  
}
