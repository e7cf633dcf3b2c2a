/*
 * Starts one embedded Resin server for the whole class, in a class loader built over the jars in
 * target/resin, then checks it through HTTP and reflection. start wires an HTTP listener on a free
 * port and a web app at "/" over an empty app folder. It also points servlet.stub.webroot at a
 * separate folder, so content found there can only come from the web root. Resin classes are not
 * on the test class path, so they are reached only through make and call, where fits picks a
 * constructor or method by arity and argument types. The thread context loader stays on Resin's
 * loader from start to stop.
 */
package org.zeroturnaround.javarebel.integration.servlet.resin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInIntegration;
import org.zeroturnaround.javarebel.agent.StandInRequestIntegration;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;

/**
 * Resin 4.0.66 embedded, in a loader of its own over target/resin whose javax classes are Resin's and the
 * JDK's, serves a web app whose web root is a folder of its own.
 */
class ResinTest {

  /** The test class path with its javax classes (servlet API, Jetty's) left to the JDK. */
  static final ClassLoader NO_JAVAX = new ClassLoader(ResinTest.class.getClassLoader()) {
    // The Resin loader delegates parent-first, so its lookups reach here first. javax names go to
    // the platform loader, which hides the servlet API on the test class path. The Resin loader
    // then falls back to its own jars for those classes, while JDK javax classes still resolve.
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      return name.startsWith("javax.") ? getPlatformClassLoader().loadClass(name) : super.loadClass(name, resolve);
    }
    public URL getResource(String name) {
      return javax(name) ? getPlatformClassLoader().getResource(name) : super.getResource(name);
    }
    public Enumeration<URL> getResources(String name) throws IOException {
      return javax(name) ? getPlatformClassLoader().getResources(name) : super.getResources(name);
    }
    // Resource names use slashes. Service files for javax interfaces are hidden too, so a provider
    // listed on the test class path is not offered against the Resin-side API.
    boolean javax(String name) {
      return name.startsWith("javax/") || name.startsWith("META-INF/services/javax.");
    }
  };

  /**
   * Static so that one folder serves both the server started once in start and every test.
   */
  @TempDir
  static Path tmp;
  static Path webRoot;
  /**
   * Loader over the Resin jars, with NO_JAVAX as its parent.
   */
  static URLClassLoader resin;
  /**
   * Context loader found at start, put back by stop.
   */
  static ClassLoader testLoader;
  static Object server;
  /**
   * The running web app, which tests cast to RebelServletContext or reach by reflection.
   */
  static Object webApp;
  static String base;

  @BeforeAll
  static void start() throws Exception {
    webRoot = Files.createDirectories(tmp.resolve("webroot"));
    Files.write(webRoot.resolve("hello.txt"), "from the web root".getBytes(StandardCharsets.UTF_8));
    // Set before the server starts, so the web app created below already sees it; stop clears it.
    System.setProperty("servlet.stub.webroot", webRoot.toString());
    // target/resin must be a directory holding the Resin jars, and every file in it goes on the
    // loader's path.
    File[] jars = Paths.get("target/resin").toFile().listFiles();
    List<URL> urls = new ArrayList<URL>();
    for (File jar : jars) {
      urls.add(jar.toURI().toURL());
    }
    resin = new URLClassLoader(urls.toArray(new URL[0]), NO_JAVAX);
    testLoader = Thread.currentThread().getContextClassLoader();
    // Resin is started and used with its own loader as the context loader.
    Thread.currentThread().setContextClassLoader(resin);
    server = make("com.caucho.resin.ResinEmbed");
    // Port 0 lets the OS choose a free port; getLocalPort reads the bound one after start.
    Object http = make("com.caucho.resin.HttpEmbed", 0, "127.0.0.1");
    call(server, "addPort", http);
    call(server, "setRootDirectory", tmp.resolve("resin").toString());
    // The app folder is empty, so hello.txt can only be found through the web root.
    Object app = make("com.caucho.resin.WebAppEmbed", "/", Files.createDirectories(tmp.resolve("app")).toString());
    call(server, "addWebApp", app);
    call(server, "start");
    // Only available after start.
    webApp = call(app, "getWebApp");
    base = "http://127.0.0.1:" + call(http, "getLocalPort");
  }

  @AfterAll
  static void stop() throws Exception {
    // The server is destroyed before the context loader is restored, so Resin shuts down under its
    // own loader.
    call(server, "destroy");
    Thread.currentThread().setContextClassLoader(testLoader);
    System.clearProperty("servlet.stub.webroot");
  }

  /** A file that exists only in the web root is served, a file that is nowhere is a 404. */
  @Test
  void servesWebRootFile() throws Exception {
    // get yields "200 " plus the trimmed body, or just the status code for any other response.
    assertEquals("200 from the web root", get("/hello.txt"));
    assertEquals("404", get("/missing.txt"));
  }

  /** The web app registers itself; it and its ServletContextImpl answer from the web root. */
  @Test
  void webAppRegistersAndAnswersFromWebRoot() throws Exception {
    StandInServletIntegration si = (StandInServletIntegration) ServletIntegrationFactory.getInstance();
    assertTrue(si.getRegisteredContexts().contains(webApp));
    File hello = webRoot.resolve("hello.txt").toFile();
    assertEquals(hello.getAbsolutePath(), ((RebelServletContext) webApp).getRealPath("/hello.txt"));
    assertEquals(hello, new File(((URL) call(webApp, "getResource", "/hello.txt")).toURI()));
    assertEquals("from the web root", read((InputStream) call(webApp, "getResourceAsStream", "/hello.txt")));
    assertTrue(((Set<?>) call(webApp, "getResourcePaths", "/")).contains("/hello.txt"));
  }

  /**
   * An Invocation (its web app in _webApp) fires the raw, before and finally events, the two latter with the web
   * app's loader as context loader; a SubInvocation passes through without events.
   */
  @Test
  void invocationFiresEventsAndPassesSubInvocationsThrough() throws Exception {
    StandInRequestIntegration ri = (StandInRequestIntegration) RequestIntegrationFactory.getInstance();
    RebelServletContext context = (RebelServletContext) webApp;
    List<Object> chained = new ArrayList<Object>();
    // Each call to this FilterChain proxy records the request integration's event loader at that
    // moment, showing which loader was current while the chain ran.
    Object chain = Proxy.newProxyInstance(resin, new Class<?>[] { resin.loadClass("javax.servlet.FilterChain") },
        (proxy, m, args) -> chained.add(ri.getEventLoader()));
    ClassLoader webAppLoader = (ClassLoader) call(webApp, "getClassLoader");
    // Baseline count, because the HTTP requests of other tests may already have fired events for
    // this context.
    int fired = ri.getEvents(context).size();

    for (String name : new String[] { "Invocation", "SubInvocation" }) {
      Object invocation = make("com.caucho.server.dispatch." + name);
      call(invocation, "setWebApp", webApp);
      call(invocation, "setFilterChain", chain);
      // Request and response are both null; fits lets null match any reference parameter.
      call(invocation, "service", null, null);
      if (name.equals("Invocation")) {
        // Only the three events after the baseline are checked, so events from earlier tests don't
        // matter.
        assertEquals(Arrays.asList("raw", "before", "finally"), ri.getEvents(context).subList(fired, fired + 3));
        assertEquals(Arrays.asList(webAppLoader), chained);
        assertSame(webAppLoader, ri.getEventLoader());
        // Afterwards the thread's context loader is not the web app's loader; it is the Resin
        // loader set in start.
        assertNotSame(webAppLoader, Thread.currentThread().getContextClassLoader());
      }
    }
    // The SubInvocation added no events but still ran the chain, which gives two recorded loaders.
    assertEquals(fired + 3, ri.getEvents(context).size());
    assertEquals(2, chained.size());
  }

  /**
   * A JSP in the web root is compiled and preloaded in loaders without plug-ins and reload detection, and is
   * recompiled at once when the web root's copy is newer than the page.
   */
  @Test
  void jspFromWebRootLoadsWithoutPluginsAndRecompilesWhenNewer() throws Exception {
    // A Vector, because the page's static initializer runs on a server thread while this thread
    // reads the list.
    List<ClassLoader> loaders = new Vector<ClassLoader>();
    // System properties are shared across all loaders, so the compiled page, which cannot see test
    // classes, finds the list there. Put is used because the Properties map accepts a non-string
    // value through it.
    System.getProperties().put("resin.test.loaders", loaders);
    try {
      // A JSP declaration whose static block adds its own class's loader to the list each time a
      // page class is initialized.
      String record = "<%! static { ((java.util.List) System.getProperties().get(\"resin.test.loaders\"))"
          + ".add(java.lang.invoke.MethodHandles.lookup().lookupClass().getClassLoader()); } %>";
      Path jsp = webRoot.resolve("page.jsp");
      Files.write(jsp, (record + "one").getBytes(StandardCharsets.UTF_8));
      assertEquals("200 one", get("/page.jsp"));
      Files.write(jsp, (record + "two").getBytes(StandardCharsets.UTF_8));
      // The file is dated a minute ahead, so the new copy is clearly newer than the compiled page
      // even with coarse file times. The next request must then show "two" without any waiting.
      assertTrue(jsp.toFile().setLastModified(System.currentTimeMillis() + 60000));
      assertEquals("200 two", get("/page.jsp"));
      for (ClassLoader loader : loaders) {
        assertTrue(StandInIntegration.INSTANCE.isPluginsDisabled(loader));
        assertTrue(StandInIntegration.INSTANCE.isReloadDetectionDisabled(loader));
      }
      // Across both versions, page classes must have been initialized in three loaders.
      assertEquals(3, loaders.size());
    }
    finally {
      // Removed even on failure, so no loader stays referenced from system properties.
      System.getProperties().remove("resin.test.loaders");
    }
  }

  /** JSP groups always check every second and recompile; the compiler's class path starts with the rebel classes. */
  @Test
  void jspOptionsAndCompilerClassPath() throws Exception {
    Object group = make("com.caucho.jsp.cfg.JspPropertyGroup");
    // Both settings are overridden: autocompile stays on, and a negative interval becomes 1000 ms.
    call(group, "setAutoCompile", false);
    call(group, "setDependencyCheckIntervalMillis", -1L);
    assertEquals(true, call(group, "isAutoCompile"));
    assertEquals(1000L, call(group, "getDependencyCheckInterval"));

    // The compiler's class path must start with this folder followed by a path separator.
    System.setProperty("servlet.stub.classes", tmp.toString());
    try {
      // JavaCompilerUtil comes from the Resin loader, so its static create is called through the
      // Class object, and call passes a null target.
      Object compiler = call(resin.loadClass("com.caucho.java.JavaCompilerUtil"), "create", resin);
      String classPath = (String) call(compiler, "getClassPath");
      assertTrue(classPath.startsWith(tmp.toFile().getAbsolutePath() + File.pathSeparator), classPath);
    }
    finally {
      System.clearProperty("servlet.stub.classes");
    }
  }

  static String get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    // The body is read only for a 200; for other codes getInputStream would throw, so just the
    // code is returned.
    return c.getResponseCode() == 200 ? "200 " + read(c.getInputStream()).trim() : String.valueOf(c.getResponseCode());
  }

  static String read(InputStream in) throws IOException {
    // Closes the given stream once it has been read.
    try (InputStream i = in) {
      return new String(i.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static Object make(String className, Object... args) throws Exception {
    // Takes the first public constructor that fits. getConstructors has no fixed order, so args
    // must rule out all but one constructor.
    for (Constructor<?> c : resin.loadClass(className).getConstructors()) {
      if (fits(c, args)) {
        return c.newInstance(args);
      }
    }
    throw new NoSuchMethodException(className);
  }

  /** Calls a public method of the target, or a static one when the target is a class. */
  static Object call(Object target, String name, Object... args) throws Exception {
    // A Class target always means a static call, so methods of Class itself can't be reached this
    // way.
    boolean isStatic = target instanceof Class;
    for (Method m : (isStatic ? (Class<?>) target : target.getClass()).getMethods()) {
      if (m.getName().equals(name) && fits(m, args)) {
        // Needed when a public method is declared in a non-public class, which getMethods can
        // return.
        m.setAccessible(true);
        return m.invoke(isStatic ? null : target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static boolean fits(Executable e, Object[] args) {
    Class<?>[] types = e.getParameterTypes();
    // The arity check in the loop condition stops indexing past args when args is shorter.
    for (int i = 0; i < types.length && types.length == args.length; i++) {
      // Primitive parameters are not checked, so a boxed false passes for boolean, and a null fits
      // any reference parameter. For setAutoCompile(false), the single boolean parameter is
      // skipped and the method fits.
      if (!types[i].isPrimitive() && args[i] != null && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return types.length == args.length;
  }
}
