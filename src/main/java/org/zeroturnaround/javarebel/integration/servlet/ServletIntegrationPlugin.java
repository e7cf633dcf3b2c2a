/*
 * Registers bytecode processors with the JavaRebel Integration so that servlet API types and
 * classes from many servlet containers are rewritten by name. preinit first sends the three
 * servlet API interfaces, under both their javax and jakarta names, through processServletApi,
 * which registers each for normal and boot class loading. It then calls one patch method per
 * container, and each maps fully qualified class names to a new processor instance.
 * checkDependencies turns the plugin on for a loader only when a ServletContext class resource is
 * visible and pluginAlreadyLoaded finds no copy of the plugin where the servlet API is defined.
 * TEST_MODE, read once from configuration, adds two extra processors.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.servlet.gae.StaticFileFilterCBP;
import org.zeroturnaround.javarebel.integration.servlet.jboss.JBossContextConfigCBP;
import org.zeroturnaround.javarebel.integration.servlet.jetty.JettyWebAppContextCBP;
import org.zeroturnaround.javarebel.integration.servlet.jetty.ResourceCBP;
import org.zeroturnaround.javarebel.integration.servlet.liferay.EquinoxServletContextAdaptorCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.ApplicationTldCacheImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.HttpApplicationCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.HttpRequestHandlerCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.HttpSiteCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.OC4JJspClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.OC4JJspJavacCompilerCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.ServletDescriptorCBP;
import org.zeroturnaround.javarebel.integration.servlet.oc4j.ServletMappingCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.InvocationCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.JspPropertyGroupCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.PageFilterChainCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.ResinApplicationCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.ResinJavaCompilerCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.ResinJspCompilerCBP;
import org.zeroturnaround.javarebel.integration.servlet.resin.ResinJspManagerCBP;
import org.zeroturnaround.javarebel.integration.servlet.sap.SapApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.servlet.virgo.BundleWebResourceRootCBP;
import org.zeroturnaround.javarebel.integration.servlet.virgo.VirgoTomcatServletContainerCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JSPServletCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JavelinxJSPStubCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JavelinxJspPrecompilerCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JavelinxTagFileStaleCheckerCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JspConfigCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JspParserCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JspStubCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.JspTagLibraryFeatureCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.ServletInvocationActionCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.ServletStubImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.TagFileTagInfoCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WarResourceFinderCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WebAppConfigManagerCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WebAppProjectFeatureImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WebAppServletContextCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WebFragmentLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WeblogicJavaFileManagerCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WeblogicJspClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.weblogic.WeblogicTagFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.AbstractJSPExtensionProcessorCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.AbstractJSPExtensionServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.CacheServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.GeneratorUtilsCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JSPExtensionClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JSPExtensionContextCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JSPExtensionServletWrapperCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JspDependentCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JspInputSourceContainerImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JspInputSourceImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.JspOptionsCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.LibertyWebappCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.TagFileResourcesImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.TagLibraryCacheCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.TargetConfigCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.ValidateVisitorCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.WasServletConfigCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.WebContainerCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.WebGroupCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.WebGroupImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.websphere.WebappCBP;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Holds no instance state. Apart from logging, each method reads only its arguments, the
 * Integration singleton and the static TEST_MODE flag.
 */
public class ServletIntegrationPlugin implements Plugin {

  /**
   * Evaluated once, when the class is initialized, so later configuration changes do not reach it.
   * When true, it adds the WeblogicJavaFileManager registration in patchWeblogic and the WebGroup
   * registration in patchWAS.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  public void preinit() {
    // The loader that defined this plugin class. It is passed to the patch methods, and the Jetty,
    // WebLogic and App Engine registrations hand it to the addIntegrationProcessor overload that
    // takes a class loader.
    ClassLoader cl = getClass().getClassLoader();

    // The same singleton that processServletApi looks up again through IntegrationFactory, so all
    // registrations land in one Integration.
    Integration integration = IntegrationFactory.getInstance();

    // javax.servlet.ServletContext
    // jakarta.servlet.ServletContext
    processServletApi(new String[] { "javax.servlet.ServletContext", "jakarta.servlet.ServletContext" },
                      new ServletContextCBP());

    // javax.servlet.http.HttpServletRequest
    // jakarta.servlet.http.HttpServletRequest
    processServletApi(new String[] { "javax.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletRequest" },
                      new HttpServletRequestCBP());

    // javax.servlet.http.HttpServletResponse
    // jakarta.servlet.http.HttpServletResponse
    processServletApi(new String[] { "javax.servlet.http.HttpServletResponse", "jakarta.servlet.http.HttpServletResponse" },
                      new HttpServletResponseCBP());

    // One call per supported container. Each method only adds registrations and none reads what
    // another wrote, so no data passes between them through this order.
    patchJboss(cl, integration);
    patchJetty(cl, integration);
    patchWeblogic(cl, integration);
    patchGlassfish(cl, integration);
    patchOC4J(integration);
    patchWAS(integration);
    patchResin(integration);
    patchNetweaver(integration);
    patchGoogleAppEngine(cl, integration);
    patchVirgo(integration);
    patchLiferay(integration);
  }

  /**
   * Either namespace can enable the plugin on its own. For example, if
   * javax.servlet.ServletContext is visible but pluginAlreadyLoaded(cl, "javax") is true, the
   * result is still true when jakarta.servlet.ServletContext is visible and no jakarta copy of the
   * plugin is found. It is false when neither resource exists.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // make sure we are in container - check for two class signatures
    return (crs.getClassResource("javax.servlet.ServletContext") != null && !pluginAlreadyLoaded(cl, "javax")) ||
           (crs.getClassResource("jakarta.servlet.ServletContext") != null && !pluginAlreadyLoaded(cl, "jakarta"));
  }

  /**
   * Decides whether the servlet API for eePrefix ("javax" or "jakarta") comes from a loader other
   * than cl that already sees this plugin. In that case loading the plugin again in cl is refused
   * and logged. A ClassNotFoundException at either lookup means the answer is false.
   */
  private boolean pluginAlreadyLoaded(ClassLoader cl, String eePrefix) {
    try {
      // Loading through cl follows its delegation, so the class may be defined by a parent.
      // Comparing its defining loader with cl tells whether the API is local to cl.
      Class<?> c = cl.loadClass(eePrefix + ".servlet.ServletException");
      if (c != null && c.getClassLoader() != cl) {
        // A null defining loader means the bootstrap loader, which offers no loadClass to call.
        // That case is reported as already loaded without looking the plugin class up.
        if (c.getClassLoader() == null) {
          LoggerFactory.getLogger("ServletIntegrationPlugin").log("Prevented loading " + ServletIntegrationPlugin.class.getName() + " as it is already loaded in bootstrap classloader");
          return true;
        }
        // If the plugin class is not visible from the API's loader, this throws
        // ClassNotFoundException, the catch below swallows it and the method returns false, so the
        // plugin may load in cl. Only a successful lookup leads to the log line and true.
        Class<?> pluginClass = c.getClassLoader().loadClass(ServletIntegrationPlugin.class.getName());
        LoggerFactory.getLogger("ServletIntegrationPlugin").log("Prevented loading " + ServletIntegrationPlugin.class.getName() + " in " + MiscUtil.dumpToString(cl) + " as it is already loaded in " + MiscUtil.dumpToString(pluginClass.getClassLoader()));
        return true;
      }
    } catch (ClassNotFoundException e) {
      // servlet API or plugin class not visible
    }
    // Reached when ServletException is defined by cl itself, or when a lookup failed.
    return false;
  }

  public String getId() {
    // Fixed identifier returned on every call.
    return "servlet_integration_plugin";
  }

  public String getName() {
    return "Servlet Context Plugin";
  }

  /**
   * Description, author and website all return null.
   */
  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  /**
   * Fetches its own Integration from the factory instead of taking one from preinit. It registers
   * one processor under several alternative class names.
   */
  private void processServletApi(String[] classNames, ClassBytecodeProcessor cbp) {
    Integration integration = IntegrationFactory.getInstance();
    for (String className : classNames) {
      // The same cbp instance serves every name in classNames. For boot class loading it is
      // registered wrapped by WeakUtil.weakCBP. The three calls in preinit, two names each, make
      // six normal and six boot registrations.
      integration.addIntegrationProcessor(className, cbp);

      // also register for classes loaded by the boot class loader
      integration.addBootClassProcessor(className, WeakUtil.weakCBP(cbp));
    }
  }

  private void patchGlassfish(ClassLoader cl, Integration integration) {
  }

  /**
   * Both JBossContextConfig names share one processor instance, configured through
   * withDuplicatePatchingProtection.
   */
  private void patchJboss(ClassLoader cl, Integration integration) {
    integration.addIntegrationProcessor(
      new String[] { "org.jboss.as.web.deployment.JBossContextConfig",
                     "org.jboss.web.tomcat.service.deployers.JBossContextConfig" },
      new JBossContextConfigCBP().withDuplicatePatchingProtection());
  }

  private void patchJetty(ClassLoader cl, Integration integration) {
    // Registered through the overload that takes cl, as are the WebLogic and App Engine
    // processors.
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.maven.plugin.JettyWebAppContext",
                                        new JettyWebAppContextCBP());
  }

  /**
   * Every WebLogic registration passes cl. Names such as JspCLLManager$WebAppProjectFeatureImpl
   * use the binary "$" form of nested classes, which is how class loading names them.
   */
  private void patchWeblogic(ClassLoader cl, Integration integration) {
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppServletContext",
                                        new WebAppServletContextCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.ServletStubImpl",
                                        new ServletStubImplCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.JSPServlet",
                                        new JSPServletCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JspCLLManager$WebAppProjectFeatureImpl",
                                        new WebAppProjectFeatureImplCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JavelinxJSPStub",
                                        new JavelinxJSPStubCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.War$ResourceFinder",
                                        new WarResourceFinderCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JspClassLoader",
                                        new WeblogicJspClassLoaderCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.TagFileClassLoader",
                                        new WeblogicTagFileClassLoaderCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JspStub",
                                        new JspStubCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JavelinxTagFileStaleChecker",
                                        new JavelinxTagFileStaleCheckerCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JavelinxJspPrecompiler",
                                        new JavelinxJspPrecompilerCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppConfigManager",
                                        new WebAppConfigManagerCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JspConfig",
                                        new JspConfigCBP());
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebFragmentLoader",
                                        new WebFragmentLoaderCBP());

    // A nested class of WebAppServletContext, named in binary form like the other nested-class
    // entries here.
    integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppServletContext$ServletInvocationAction", new ServletInvocationActionCBP());
    // One JspTagLibraryFeatureCBP instance is shared by both class names.
    integration.addIntegrationProcessor(cl,
                                        new String[] { "weblogic.jsp.internal.jsp.JspTagLibraryFeature",
                                                       "javelin.jsp.JspTagLibraryFeature" },
                                        new JspTagLibraryFeatureCBP());
    integration.addIntegrationProcessor(cl, "weblogic.jsp.internal.jsp.JspParser",
                                        new JspParserCBP());
    integration.addIntegrationProcessor(cl, "weblogic.jsp.internal.jsp.tag.TagFileTagInfo",
                                        new TagFileTagInfoCBP());
    // Registered only when rebel.enable_test_hacks was set when the class was initialized.
    if (TEST_MODE) {
      integration.addIntegrationProcessor(cl,
                                          "weblogic.jsp.internal.java.WeblogicJavaFileManager",
                                          new WeblogicJavaFileManagerCBP());
    }
  }

  /**
   * Unlike the WebLogic registrations, none of these OC4J registrations passes a class loader.
   */
  private void patchOC4J(Integration integration) {
    integration.addIntegrationProcessor("oracle.jsp.runtimev2.JspClassLoader",
                                        new OC4JJspClassLoaderCBP());
    // The only OC4J processor wrapped with withDuplicatePatchingProtection.
    integration.addIntegrationProcessor(
      "oracle.jsp.app.JspJavacCompiler",
      new OC4JJspJavacCompilerCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor(
      "com.evermind.server.http.HttpApplication",
      new HttpApplicationCBP());
    integration.addIntegrationProcessor(
      "com.evermind.server.http.HttpSite",
      new HttpSiteCBP());
    integration.addIntegrationProcessor(
      "com.evermind.server.http.deployment.ServletMapping",
      new ServletMappingCBP());
    integration.addIntegrationProcessor(
      "com.evermind.server.http.deployment.ServletDescriptor",
      new ServletDescriptorCBP());
    integration.addIntegrationProcessor(
      "oracle.jsp.parse.tldcache.ApplicationTldCacheImpl",
      new ApplicationTldCacheImplCBP());
    integration.addIntegrationProcessor(
      "com.evermind.server.http.HttpRequestHandler",
      new HttpRequestHandlerCBP());
  }

  /**
   * Registers WebSphere web container classes first, including the osgi.webapp.WebApp variant
   * handled by LibertyWebappCBP, and then the JSP engine classes. Each class name gets its own
   * processor instance, without a class loader argument.
   */
  private void patchWAS(Integration integration) {
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebApp", new WebappCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebGroupImpl", new WebGroupImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.servlet.ServletConfig", new WasServletConfigCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.servlet.TargetConfig", new TargetConfigCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.osgi.webapp.WebApp", new LibertyWebappCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.servlet.CacheServletWrapper", new CacheServletWrapperCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.WebContainer", new WebContainerCBP());
    // jsp specific
    integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.AbstractJSPExtensionServletWrapper", new AbstractJSPExtensionServletWrapperCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.JspOptions", new JspOptionsCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.taglib.TagLibraryCache", new TagLibraryCacheCBP());

    integration.addIntegrationProcessor("com.ibm.ws.jsp.inputsource.JspInputSourceImpl", new JspInputSourceImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.translator.resource.TagFileResourcesImpl", new TagFileResourcesImplCBP());

    integration.addIntegrationProcessor("com.ibm.ws.jsp.translator.visitor.validator.ValidateVisitor", new ValidateVisitorCBP());

    integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.JspDependent", new JspDependentCBP());

    integration.addIntegrationProcessor("com.ibm.ws.jsp.translator.visitor.generator.GeneratorUtils", new GeneratorUtilsCBP());

    // One processor instance covers both the abstract and the concrete JSP extension processor
    // names.
    integration.addIntegrationProcessor(new String[] { "com.ibm.ws.jsp.webcontainerext.AbstractJSPExtensionProcessor",
                                                       "com.ibm.ws.jsp.webcontainerext.JSPExtensionProcessor" }, new AbstractJSPExtensionProcessorCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.JSPExtensionContext", new JSPExtensionContextCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.JSPExtensionServletWrapper", new JSPExtensionServletWrapperCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jsp.webcontainerext.JSPExtensionClassLoader", new JSPExtensionClassLoaderCBP());

    integration.addIntegrationProcessor("com.ibm.ws.jsp.inputsource.JspInputSourceContainerImpl", new JspInputSourceContainerImplCBP());

    // Like the WebLogic test-mode entry, WebGroupCBP is added only when TEST_MODE was true at
    // class initialization.
    if (TEST_MODE) {
      integration.addIntegrationProcessor("com.ibm.ws.webcontainer.webapp.WebGroup", new WebGroupCBP());
    }
  }

  /**
   * Registers Resin web application, servlet context, JSP configuration, compiler and dispatch
   * classes, each by name without a class loader.
   */
  private void patchResin(Integration integration) {
    // Both application class names share one processor configured through
    // withDuplicatePatchingProtection.
    integration.addIntegrationProcessor(
      new String[] { "com.caucho.server.webapp.Application",
                     "com.caucho.server.webapp.WebApp" },
      new ResinApplicationCBP().withDuplicatePatchingProtection());
    // The generic servlet context processor is also used by patchNetweaver, but each registration
    // creates its own instance.
    integration.addIntegrationProcessor(
      "com.caucho.server.webapp.ServletContextImpl",
      new BaseServletContextImplClassBytecodeProcessor());

    // JSP specific
    integration.addIntegrationProcessor("com.caucho.jsp.cfg.JspPropertyGroup",
                                        new JspPropertyGroupCBP());
    // Both compiler class names share one ResinJavaCompilerCBP instance.
    integration.addIntegrationProcessor(
      new String[] { "com.caucho.java.JavaCompiler",
                     "com.caucho.java.JavaCompilerUtil" },
      new ResinJavaCompilerCBP());
    // Invocation is the only Resin dispatch class whose processor is configured through
    // withDuplicatePatchingProtection.
    integration.addIntegrationProcessor(
      "com.caucho.server.dispatch.Invocation",
      new InvocationCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor(
      "com.caucho.server.dispatch.PageFilterChain",
      new PageFilterChainCBP());
    integration.addIntegrationProcessor(
      "com.caucho.jsp.JspCompiler",
      new ResinJspCompilerCBP());
    integration.addIntegrationProcessor(
      "com.caucho.jsp.JspManager",
      new ResinJspManagerCBP());
  }

  /**
   * SAP NetWeaver gets the same generic servlet context processor type as Resin's
   * ServletContextImpl, plus a processor for its ApplicationContext.
   */
  private void patchNetweaver(Integration integration) {
    integration.addIntegrationProcessor(
      "com.sap.engine.services.servlets_jsp.server.runtime.context.ServletContextImpl",
      new BaseServletContextImplClassBytecodeProcessor());
    integration.addIntegrationProcessor(
      "com.sap.engine.services.servlets_jsp.server.runtime.context.ApplicationContext",
      new SapApplicationContextCBP());
  }

  /**
   * Both registrations here pass cl. Patching Jetty's Resource alongside the filters is what lets
   * the jetty9 StaticFileFilter reach the method noted below.
   */
  private void patchGoogleAppEngine(ClassLoader cl, Integration integration) {
    // One StaticFileFilterCBP instance covers both the plain and the jetty9 filter class names.
    integration.addIntegrationProcessor(cl,
      new String[] { "com.google.appengine.tools.development.StaticFileFilter",
                     "com.google.appengine.tools.development.jetty9.StaticFileFilter" },
      new StaticFileFilterCBP());
    // The jetty9 filter calls Resource.newResource(URL, boolean), which Jetty 9 keeps package-private.
    integration.addIntegrationProcessor(cl, "org.eclipse.jetty.util.resource.Resource",
                                        new ResourceCBP());
  }

  /**
   * Registers the Gemini Web Tomcat container and its bundle resource root by name only.
   */
  private void patchVirgo(Integration integration) {
    integration.addIntegrationProcessor(
        "org.eclipse.gemini.web.tomcat.internal.TomcatServletContainer",
        new VirgoTomcatServletContainerCBP());
    integration.addIntegrationProcessor(
        "org.eclipse.gemini.web.tomcat.internal.bundleresources.BundleWebResourceRoot",
        new BundleWebResourceRootCBP());
  }

  /**
   * Both Liferay-related processors are configured through withDuplicatePatchingProtection before
   * registration.
   */
  private void patchLiferay(Integration integration) {
    integration.addIntegrationProcessor(
        "org.eclipse.equinox.http.servlet.internal.servlet.ServletContextAdaptor",
        new EquinoxServletContextAdaptorCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor(
        "com.liferay.portal.osgi.web.servlet.context.helper.internal.CustomServletContextHelper",
        new LiferayCustomServletContextHelperCBP().withDuplicatePatchingProtection());
  }
}
