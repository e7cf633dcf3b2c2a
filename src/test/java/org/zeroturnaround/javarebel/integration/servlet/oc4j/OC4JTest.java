package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInIntegration;
import org.zeroturnaround.javarebel.agent.StandInReloader;
import org.zeroturnaround.javarebel.agent.StandInRequestIntegration;
import org.zeroturnaround.javarebel.agent.StandInServerIntegration;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;
import org.zeroturnaround.javarebel.integration.fileservlet.FileServlet;
import org.zeroturnaround.javarebel.integration.servlet.util.ReinitClassReloadListener;

import com.evermind.server.http.HttpApplication;
import com.evermind.server.http.HttpRequestHandler;
import com.evermind.server.http.HttpSite;
import com.evermind.server.http.deployment.ServletDescriptor;
import com.evermind.server.http.deployment.ServletMapping;

import oracle.jsp.app.JspJavacCompiler;
import oracle.jsp.parse.tldcache.ApplicationTldCacheImpl;
import oracle.jsp.runtimev2.JspClassLoader;

/**
 * OC4J (stand-ins in stubs/containers/oc4j): the web application registers its context, answers
 * replaced resources, adds the file servlet and builds its TLD cache through the context; the JSP class
 * loader, request handler, site and javac compiler do their parts.
 */
class OC4JTest {
  static final StandInServletIntegration servlets = (StandInServletIntegration) ServletIntegrationFactory.getInstance();
  static final StandInReloader reloader = (StandInReloader) ReloaderFactory.getInstance();

  @TempDir
  Path tmp;

  @BeforeEach
  void setWebRoot() throws Exception {
    // a.tld exists in the web root but b.tld does not, which is what splits the two TLD lookups in
    // the cache test.
    Files.write(Files.createDirectories(tmp.resolve("WEB-INF")).resolve("a.tld"), new byte[0]);
    System.setProperty("servlet.stub.webroot", tmp.toString());
  }

  @AfterEach
  void clearWebRoot() {
    System.clearProperty("servlet.stub.webroot");
  }

  @Test
  void registersInInitDynamicAndAnswersReplacedResources() throws Exception {
    HttpApplication app = new HttpApplication();
    app.initDynamic();
    assertTrue(servlets.getRegisteredContexts().contains(app));
    // The real path and the URL of a replaced resource both point into the temporary web root.
    assertEquals(tmp.resolve("WEB-INF/a.tld").toString(), app.getRealPath("/WEB-INF/a.tld"));
    assertEquals(tmp.resolve("WEB-INF/a.tld").toUri().toURL(), app.getResource("/WEB-INF/a.tld"));
    app.destroy();
    assertFalse(servlets.getRegisteredContexts().contains(app));
  }

  @Test
  void addsFileServletAtSlashOnlyWithReplacedResourcesAndSlashFree() {
    String name = FileServlet.class.getName();
    // An application that never went through initDynamic adds no preload servlet.
    assertEquals(0, new HttpApplication().initPreloadServlets().size());

    HttpApplication app = new HttpApplication();
    app.initDynamic();
    // After initDynamic, the first preload descriptor is the file servlet, named by its class name
    // and parented to the app's config.
    ServletDescriptor sd = (ServletDescriptor) app.initPreloadServlets().get(0);
    assertEquals(Arrays.asList(name, name), Arrays.asList(sd.name, sd.className));
    assertSame(app.config, sd.parent);
    assertEquals(name, app.loadServlet(name).className);
    // loadServlet answers only for the file servlet's name and gives null for any other.
    assertNull(app.loadServlet("other"));
    ServletMapping sm = (ServletMapping) app.initServletMappings().get(0);
    assertEquals(Arrays.asList(name, "/"), Arrays.asList(sm.servletName, sm.getURLPattern()));

    ((ServletMappingExtra) sm).__setURLPattern("/");
    app.config.getServletMappings().add(sm);
    assertEquals(0, app.initPreloadServlets().size());
    assertEquals(1, app.initServletMappings().size());
    app.destroy();
  }

  @Test
  void buildTldCacheResolvesThroughTheContextsRealPathsElseTheApplicationsFiles() {
    HttpApplication app = new HttpApplication();
    app.initDynamic();
    // The cache's repository root is /repo, where lookups fall back to when the context has no
    // real path.
    ApplicationTldCacheImpl cache = new ApplicationTldCacheImpl(() -> "/repo");
    // a.tld exists under the web root, so it resolves there; b.tld does not, so it falls back to
    // /repo/WEB-INF/b.tld.
    assertEquals(Arrays.asList(tmp.resolve("WEB-INF/a.tld").toFile(), new File("/repo/WEB-INF/b.tld")),
        app.buildTldCache(cache, "/WEB-INF/a.tld", "/WEB-INF/b.tld"));
    // Asked directly, the cache still answers from /repo, so only buildTldCache goes through the
    // context.
    assertEquals(new File("/repo/WEB-INF/a.tld"), cache.getCurrentResources("/WEB-INF/a.tld"));
    app.destroy();
  }

  @Test
  void oc4j9JspClassLoaderRegistersAndFindsItsClasses() throws Exception {
    String name = OC4JTest.class.getName();
    // The test class's own bytes are defined in the loader's instance initializer, so loadClass
    // then returns a class defined by that loader rather than the parent's copy.
    byte[] b = Files.readAllBytes(Paths.get(OC4JTest.class.getResource("OC4JTest.class").toURI()));
    JspClassLoader l = new JspClassLoader(OC4JTest.class.getClassLoader()) {{ defineClass(name, b, 0, b.length); }};
    // Adding the temporary folder to the repository makes WEB-INF/a.tld a local resource of the
    // loader.
    l.repository.add(tmp.toFile());

    // Creating the loader alone registers it and disables plugins for it.
    assertTrue(StandInIntegration.INSTANCE.isRegisteredClassLoader(l));
    assertTrue(StandInIntegration.INSTANCE.isPluginsDisabled(l));
    Class<?> c = l.loadClass(name);
    assertSame(l, c.getClassLoader());
    // getLocalResource gives a file URI under the repository folder, and null for a name missing
    // there.
    assertEquals(tmp.resolve("WEB-INF/a.tld").toFile().toURI().toString(), ((ClassResourceSource) l).getLocalResource("WEB-INF/a.tld").toString());
    assertNull(((ClassResourceSource) l).getLocalResource("WEB-INF/b.tld"));
    assertSame(l, l.reinstantiate());
    new ReinitClassReloadListener().onClassEvent(0, c);
    assertTrue(reloader.getReinitializedClasses().contains(name));
  }

  @Test
  void classMapJspClassLoaderHandsItsClassNamesOver() throws Exception {
    String name = JspClassLoader.class.getName();
    // This JspClassLoader comes from the separate classmap jar that the build places in
    // target/oc4j.
    URL jar = Paths.get("target/oc4j/oc4j-1.0-classmap.jar").toUri().toURL();
    try (URLClassLoader own = new URLClassLoader(new URL[] { jar }, OC4JTest.class.getClassLoader()) {
      // Only JspClassLoader itself is loaded child-first from the jar; every other name goes to
      // the parent.
      protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        return n.equals(name) ? findClass(n) : super.loadClass(n, resolve);
      }
    }) {
      Class<?> c = own.loadClass(name);
      ClassLoader l = (ClassLoader) c.getConstructor(ClassLoader.class).newInstance(own);
      ((Map) c.getField("classMap").get(l)).put(Runnable.class.getName(), Runnable.class);
      assertSame(l, c.getMethod("reinstantiate").invoke(l));
      // Unlike the OC4J 9 loader, this one is not registered with the integration.
      assertFalse(StandInIntegration.INSTANCE.isRegisteredClassLoader(l));
      // The event for Runnable, which this loader knows only through classMap, must still produce
      // a reinitialize record.
      new ReinitClassReloadListener().onClassEvent(0, Runnable.class);
      assertTrue(reloader.getReinitializedClasses().contains(Runnable.class.getName()));
    }
  }

  @Test
  void requestDispatchFiresTheRequestEvents() {
    HttpApplication app = new HttpApplication();
    new HttpRequestHandler().doDispatchRequest(app, null, null);
    StandInRequestIntegration requests = (StandInRequestIntegration) RequestIntegrationFactory.getInstance();
    assertEquals(Arrays.asList("raw", "before", "finally"), requests.getEvents((RebelServletContext) app));
  }

  @Test
  void siteRegistersItsRootOnce() {
    HttpSite site = new HttpSite();
    site.host = "0.0.0.0";
    site.boundToPort = 8123;
    site.setConfig(null);
    site.setConfig(null);
    HttpSite secure = new HttpSite();
    // The secure site sets no port, so its default 0 appears in the https root.
    secure.secure = true;
    secure.host = "oc4j";
    secure.setConfig(null);
    List<String> roots = ((StandInServerIntegration) ServerIntegrationFactory.getInstance()).getRoots();
    assertEquals(1, Collections.frequency(roots, "http://localhost:8123"));
    assertTrue(roots.contains("https://oc4j:0"));
  }

  @Test
  void jspJavacClassPathStartsWithTheRebelUrls() {
    // The javac class path must start with the folder named by servlet.stub.classes, followed by
    // the compiler's own class path and joined with the platform path separator.
    System.setProperty("servlet.stub.classes", tmp.toString());
    try {
      assertEquals(tmp + File.pathSeparator + "app.jar", new JspJavacCompiler("app.jar").getClassPath());
    }
    finally {
      System.clearProperty("servlet.stub.classes");
    }
  }
}
