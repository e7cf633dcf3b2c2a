/*
 * Drives the container's servlet, JSP and class-loading classes directly and checks what the
 * integration adds to them. That covers registration, resource lookup from the web root, request
 * events, copying changed JSPs into the extracted war, and the loaders made for JSP classes.
 * context builds each registered WebAppServletContext over tmp/temp after pointing
 * servlet.stub.webroot at tmp/webroot, optionally under a path prefix. Two tests load
 * WebAppServletContext again in a loader of their own: once from a variant jar, and once from the
 * usual jar with a system property set. clear runs after each test, resetting both properties and
 * JspUpdateUtil's pending changes.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInIntegration;
import org.zeroturnaround.javarebel.agent.StandInRequestIntegration;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;
import org.zeroturnaround.javarebel.weblogic.JrExtraPaths;

import weblogic.application.library.Library;
import weblogic.application.library.LibraryManager;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.jsp.internal.java.WeblogicJavaFileManager;
import weblogic.jsp.internal.jsp.JspParser;
import weblogic.jsp.internal.jsp.JspTagLibraryFeature;
import weblogic.servlet.JSPServlet;
import weblogic.servlet.internal.ServletStubImpl;
import weblogic.servlet.internal.War;
import weblogic.servlet.internal.WebAppConfigManager;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.WebFragmentLoader;
import weblogic.servlet.jsp.JavelinxJSPStub;
import weblogic.servlet.jsp.JspCLLManager;
import weblogic.servlet.jsp.JspClassLoader;
import weblogic.servlet.jsp.JspConfig;
import weblogic.servlet.jsp.JspStub;
import weblogic.servlet.jsp.TagFileClassLoader;
import weblogic.utils.classloaders.Source;

/**
 * WebLogic through the stand-ins of stubs/containers/weblogic. The web root is tmp/webroot, the
 * context's temp folder tmp/temp (its war extracted in tmp/temp/war).
 */
class WebLogicTest {
  /**
   * One integration instance shared by all tests, cast to StandInServletIntegration to read
   * registrations.
   */
  static final ServletIntegration SI = ServletIntegrationFactory.getInstance();

  /**
   * A new folder for each test.
   */
  @TempDir
  Path tmp;

  @AfterEach
  void clear() {
    System.clearProperty("servlet.stub.webroot");
    System.clearProperty("servlet.stub.classes");
    // Pending JSP changes are reset so that one test's copies don't show up as changes in the
    // next.
    JspUpdateUtil.resetChanges();
  }

  /** A registered context; prefix "" maps the web root at "/". */
  WebAppServletContext context(String prefix, War war, LibraryManager libs) throws Exception {
    return (WebAppServletContext) context(WebAppServletContext.class, prefix, war, libs);
  }

  /** A registered context of this (12c) context class. */
  Object context(Class<?> type, String prefix, War war, LibraryManager libs) throws Exception {
    Path root = Files.createDirectories(tmp.resolve("webroot"));
    // An empty prefix gives the plain path. A prefix such as "/static" gives
    // "/static=<tmp>/webroot", which replaces only that part of the war.
    System.setProperty("servlet.stub.webroot", prefix.isEmpty() ? root.toString() : prefix + "=" + root);
    // The war is taken as extracted in temp/war, which has to exist.
    Files.createDirectories(tmp.resolve("temp/war"));
    // Without a War, a default one is used that has no fragments and answers every lookup with
    // null. "/wl/classes" is the container's own class path.
    Object ctx = type.getConstructor(File.class, War.class, LibraryManager.class, String.class).newInstance(tmp.resolve("temp").toFile(),
        war != null ? war : new War(Collections.emptyList(), name -> null), libs, "/wl/classes");
    type.getMethod("registerDefaultServlet").invoke(ctx);
    return ctx;
  }

  /** A loader of its own over this jar, which loads the classes whose names start with a prefix itself. */
  static URLClassLoader ownLoader(URL jar, String... prefixes) {
    return new URLClassLoader(new URL[] { jar }, WebLogicTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Names outside the prefixes go parent-first as usual. A prefix also matches longer names:
        // "weblogic.servlet.internal.WebApp" covers both the inner ServletInvocationAction and
        // WebAppConfigManager.
        if (Arrays.stream(prefixes).noneMatch(name::startsWith)) {
          return super.loadClass(name, resolve);
        }
        // Defining directly from the jar skips the parent, so the same name gets a separate class
        // here. The lock and findLoadedClass keep a class from being defined twice, which would
        // throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          return c != null ? c : findClass(name);
        }
      }
    };
  }

  Path write(String path, String text) throws Exception {
    Path p = tmp.resolve(path);
    Files.createDirectories(p.getParent());
    // Parent folders are created first, and the written path is returned so callers can reach its
    // folder.
    return Files.write(p, text.getBytes(UTF_8));
  }

  String read(String path) throws Exception {
    return new String(Files.readAllBytes(tmp.resolve(path)), UTF_8);
  }

  static HttpServletRequest request(String servletPath) {
    // Only getServletPath answers; every other method returns null.
    return (HttpServletRequest) Proxy.newProxyInstance(WebLogicTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, m, args) -> "getServletPath".equals(m.getName()) ? servletPath : null);
  }

  static Servlet servlet(Runnable body) {
    return new GenericServlet() {
      public void service(ServletRequest req, ServletResponse rsp) {
        body.run();
      }
    };
  }

  static boolean registered(Object ctx) {
    return ((StandInServletIntegration) SI).getRegisteredContexts().contains(ctx);
  }

  static List<String> events(Object ctx) {
    return ((StandInRequestIntegration) RequestIntegrationFactory.getInstance()).getEvents((RebelServletContext) ctx);
  }

  @Test
  void registersContextWithFragmentResourceAndLibraryRootsUntilDestroyed() throws Exception {
    Path jar = tmp.resolve("fragment.jar");
    // Both entries are left empty; only their names matter.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("META-INF/web-fragment.xml"));
      out.putNextEntry(new JarEntry("META-INF/resources/fragment.txt"));
    }
    // URL of tmp/resources, which holds resource.txt.
    URL resources = write("resources/resource.txt", "r").getParent().toUri().toURL();
    // tmp/library, whose WEB-INF holds library.txt.
    File library = write("library/WEB-INF/library.txt", "l").getParent().getParent().toFile();
    write("webroot/WEB-INF/classes/rebel.xml", "<application/>");
    // The war has one fragment from the jar and answers "/META-INF/resources" with one source at
    // tmp/resources, and null for any other name.
    War war = new War(Collections.singletonList(new WebFragmentLoader(new URL("jar:" + jar.toUri() + "!/META-INF/web-fragment.xml"))),
        name -> "/META-INF/resources".equals(name) ? Collections.enumeration(Collections.singletonList((Source) () -> resources)) : null);

    WebAppServletContext ctx = context("", war, new LibraryManager(new Library[] { () -> library }));
    assertTrue(registered(ctx));
    // Each path comes from a different place: the fragment jar's META-INF/resources, the war's
    // resource source, and the library root.
    for (String path : new String[] { "/fragment.txt", "/resource.txt", "/WEB-INF/library.txt" }) {
      assertNotNull(SI.getResource((RebelServletContext) ctx, path), path);
    }
    // destroy is what unregisters the context.
    ctx.destroy();
    assertFalse(registered(ctx));
  }

  @Test
  void replacedPathMissingFromWebRootIsAbsent() throws Exception {
    write("temp/war/static/gone.txt", "war");
    write("temp/war/static/kept.txt", "war");
    write("temp/war/other.txt", "war");
    write("webroot/kept.txt", "root");
    // The web root is mapped at /static, so files under /static come only from the web root.
    // gone.txt, which is only in the war, is therefore absent, while kept.txt is found. /other.txt
    // lies outside the prefix and still comes from the war.
    WebAppServletContext ctx = context("/static", null, null);
    assertNull(ctx.getResourceAsSource("/static/gone.txt", false));
    assertNotNull(ctx.getResourceAsSource("/static/kept.txt", false));
    assertNotNull(ctx.getResourceAsSource("/other.txt", false));
  }

  @Test
  void rebelClassesLeadTheFullClasspath() throws Exception {
    // The folder need not exist. Its absolute path leads, followed by the separator and the
    // container's path.
    File classes = tmp.resolve("classes").toFile();
    System.setProperty("servlet.stub.classes", classes.getPath());
    assertEquals(classes.getAbsolutePath() + File.pathSeparator + "/wl/classes", context("", null, null).getFullClasspath());
  }

  /** Before 10.3: a four-argument registerServlet, no war or libraryManager, run() instead of doIt. */
  @Test
  void olderContextRegistersAndItsRunFiresRequestEvents() throws Exception {
    // Only WebAppServletContext and its nested classes are taken from the variant jar.
    URL jar = Paths.get("target/weblogic/weblogic-1.0-variant.jar").toUri().toURL();
    try (URLClassLoader cl = ownLoader(jar, WebAppServletContext.class.getName())) {
      Class<?> type = cl.loadClass(WebAppServletContext.class.getName());
      // This older constructor takes only the temp folder.
      Object ctx = type.getConstructor(File.class).newInstance(tmp.toFile());
      type.getMethod("registerDefaultServlet").invoke(ctx);
      assertTrue(registered(ctx));
      Class<?> action = cl.loadClass(type.getName() + "$ServletInvocationAction");
      // Request and response are null. run returns the context and fires exactly three events,
      // since the context is fresh.
      Object run = action.getConstructor(type, ServletRequest.class, ServletResponse.class).newInstance(ctx, null, null);
      assertSame(ctx, action.getMethod("run").invoke(run));
      assertEquals(Arrays.asList("raw", "before", "finally"), events(ctx));
    }
  }

  /** With fileservlet_plugin on, in a loader of its own: extra paths, FileServlet listings, still registered. */
  @Test
  void fileServletPluginAddsExtraPathsAndFileServletListings() throws Exception {
    // The jar on the test class path that holds WebAppServletContext, loaded again here.
    URL jar = WebAppServletContext.class.getProtectionDomain().getCodeSource().getLocation();
    // The property is on only while the two classes load in the new loader, and is cleared right
    // after. finally clears it again in case loading fails.
    System.setProperty("rebel.fileservlet_plugin", "true");
    try (URLClassLoader cl = ownLoader(jar, "weblogic.servlet.internal.WebApp", ServletStubImpl.class.getName())) {
      Class<?> type = cl.loadClass(WebAppServletContext.class.getName());
      Constructor<?> stub = cl.loadClass(ServletStubImpl.class.getName()).getConstructor(type, String.class, Map.class);
      System.clearProperty("rebel.fileservlet_plugin");
      Path page = write("webroot/page.txt", "root");
      // Built and registered through the new loader's context class.
      Object ctx = context(type, "", null, null);
      Object config = type.getMethod("getConfigManager").invoke(ctx);
      Map<String, String> mappings = Collections.singletonMap("/docs/*", tmp.resolve("docs").toString());
      config.getClass().getMethod("setVirtualDirectoryMappings", Map.class).invoke(config, mappings);
      // The extra paths are the very map that was passed to the config manager.
      assertSame(mappings, ((JrExtraPaths) ctx).getExtraPaths());

      for (boolean listings : new boolean[] { true, false }) {
        config.getClass().getMethod("setIndexDirectoryEnabled", boolean.class).invoke(config, listings);
        Map<String, String> params = new HashMap<>();
        // Building a FileServlet stub fills params with listings set to the current
        // index-directory flag; the other servlet class leaves params untouched.
        stub.newInstance(ctx, "weblogic.servlet.FileServlet", params);
        assertEquals(Collections.singletonMap("listings", Boolean.toString(listings)), params);
      }
      Map<String, String> params = new HashMap<>();
      stub.newInstance(ctx, "app.OtherServlet", params);
      assertEquals(Collections.emptyMap(), params);

      assertTrue(registered(ctx));
      // Resources still come from the web root.
      assertEquals(page.toUri().toURL(), SI.getResource((RebelServletContext) ctx, "/page.txt"));
    }
    finally {
      System.clearProperty("rebel.fileservlet_plugin");
    }
  }

  @Test
  void requestFiresEventsAndSeesItsOwnJspChangesOnly() throws Exception {
    write("webroot/a.jsp", "a");
    write("webroot/b.jsp", "b");
    AtomicInteger lookups = new AtomicInteger();
    // Counts war lookups; each lookup returns a single source with no URL.
    War war = new War(Collections.emptyList(), name -> {
      lookups.incrementAndGet();
      return Collections.enumeration(Collections.singletonList((Source) () -> null));
    });
    WebAppServletContext ctx = context("", war, null);
    War.ResourceFinder finder = war.new ResourceFinder();
    WebAppConfigManager config = new WebAppConfigManager();
    // A lookup made outside any request; cached holds the count after it.
    finder.getSource("/a.jsp");
    int cached = lookups.get();
    // b.jsp is stale before the request, and that change must not be seen inside the request.
    assertTrue(ctx.isResourceStale("/b.jsp"));

    List<Object> seen = new ArrayList<>();
    // Records, in order: pending changes at request start (false), new lookups after a repeated
    // lookup (0, cached), reload (false), a.jsp stale (true), lookups after a.jsp changed (1, no
    // longer cached), reload (true), and the reload check interval (0).
    Servlet servlet = servlet(() -> {
      seen.add(JspUpdateUtil.hasChanges());
      finder.getSource("/a.jsp");
      seen.add(lookups.get() - cached);
      seen.add(config.shouldReloadResource(0, 0));
      seen.add(ctx.isResourceStale("/a.jsp"));
      finder.getSource("/a.jsp");
      seen.add(lookups.get() - cached);
      seen.add(config.shouldReloadResource(0, 0));
      seen.add(config.getResourceReloadCheckSecs());
    });
    // /x.txt is not a JSP, and the response is null.
    new WebAppServletContext.ServletInvocationAction().doIt(new ServletStubImpl(ctx, servlet), request("/x.txt"), null);
    assertEquals(Arrays.asList(false, 0, false, true, 1, true, 0), seen);
    // a.jsp was copied into the war during the request, and no changes stay pending after it.
    assertEquals("a", read("temp/war/a.jsp"));
    assertFalse(JspUpdateUtil.hasChanges());
    assertEquals(Arrays.asList("raw", "before", "finally"), events(ctx));
  }

  @Test
  void stubExecutionCopiesChangedJspAndMarksStubStaleOnce() throws Exception {
    // The war copy is dated 1000 ms, so the web root's copy is newer.
    write("temp/war/page.jsp", "old").toFile().setLastModified(1000);
    write("webroot/page.jsp", "new");
    JspStub stub = new JspStub(context("", null, null), servlet(() -> { }));
    stub.execute(request("/page.jsp"), null, null);
    assertEquals("new", read("temp/war/page.jsp"));
    // The stub is stale once after the copy, and no longer after that.
    assertTrue(stub.isServletStale());
    assertFalse(stub.isServletStale());
  }

  @Test
  void jspThatCantBeCopiedIsNoChange() throws Exception {
    write("webroot/page.jsp", "new");
    // A directory named page.jsp, with a file inside it, blocks the copy.
    File target = write("temp/war/page.jsp/in-the-way", "").getParent().toFile();
    target.setLastModified(1000);
    context("", null, null).isResourceStale("/page.jsp");
    assertFalse(JspUpdateUtil.hasChanges());
    // The blocking directory's time is unchanged, so nothing was written over it.
    assertEquals(1000, target.lastModified());
  }

  @Test
  void jspServletCopiesRequestedJsp() throws Exception {
    write("webroot/page.jsp", "new");
    new JSPServlet(context("", null, null)).service(request("/page.jsp"), null);
    assertEquals("new", read("temp/war/page.jsp"));
  }

  @Test
  void compiledPageFeatureSyncsLookupsIncludesAndTagDirectories() throws Exception {
    write("webroot/a.jsp", "a");
    write("webroot/inc.jspf", "i");
    write("webroot/WEB-INF/tags/t.tag", "t");
    WebAppServletContext ctx = context("", null, null);
    JavelinxJSPStub stub = new JavelinxJSPStub(ctx);
    // compilePage sets up the project whose web-app feature refers back to ctx.
    stub.compilePage();
    Object feature = stub.getProject().getFeature(IWebAppProjectFeature.class);
    assertSame(ctx, ((JrWebAppProjectFeature) feature).__getServletContext());

    ((JspCLLManager.WebAppProjectFeatureImpl) feature).findResource("/a.jsp");
    // findResource, processInclude and the tag listing each copy from the web root: a.jsp,
    // inc.jspf, and WEB-INF/tags, which existed only in the web root.
    new JspParser(stub.getProject()).processInclude("/inc.jspf");
    File tags = tmp.resolve("temp/war/WEB-INF/tags").toFile();
    // The war's tags folder is listed, and by then it must hold t.tag.
    assertArrayEquals(new String[] { "t.tag" }, new JspTagLibraryFeature(stub.getProject()).getTagFileNames(tags));
    assertEquals("a", read("temp/war/a.jsp"));
    assertEquals("i", read("temp/war/inc.jspf"));
  }

  @Test
  void jspPageChecksStayOnWhenConfiguredOff() {
    // A negative check interval becomes 1 second, while 0 stays 0.
    assertEquals(1, new JspConfig(-1).getPageCheckSecs());
    assertEquals(0, new JspConfig(0).getPageCheckSecs());
  }

  @Test
  void jspAndTagFileLoadersRegisterAndServeTheirOwnClasses() throws Exception {
    // Empty class files; only their names matter.
    for (String name : new String[] { "__page", "__page$1", "__other", "_tags/__t" }) {
      write("classes/jsp_servlet/" + name + ".class", "");
    }
    URL[] classes = { tmp.resolve("classes").toUri().toURL() };
    // The JSP loader for jsp_servlet.__page serves that class and its nested __page$1, but not
    // another page. The tag loader serves the _tags package, but not a page.
    JspClassLoader jsp = new JspClassLoader(classes, getClass().getClassLoader(), "jsp_servlet.__page");
    TagFileClassLoader tags = new TagFileClassLoader(classes, getClass().getClassLoader());
    for (ClassLoader cl : new ClassLoader[] { jsp, tags }) {
      // Each loader is registered, with plug-ins and reload detection disabled.
      assertTrue(StandInIntegration.INSTANCE.isRegisteredClassLoader(cl));
      assertTrue(StandInIntegration.INSTANCE.isPluginsDisabled(cl));
      assertTrue(StandInIntegration.INSTANCE.isReloadDetectionDisabled(cl));
    }
    assertNotNull(((ClassResourceSource) jsp).getClassResource("jsp_servlet.__page"));
    assertNotNull(((ClassResourceSource) jsp).getClassResource("jsp_servlet.__page$1"));
    assertNull(((ClassResourceSource) jsp).getClassResource("jsp_servlet.__other"));
    assertNotNull(((ClassResourceSource) tags).getClassResource("jsp_servlet._tags.__t"));
    assertNull(((ClassResourceSource) tags).getClassResource("jsp_servlet.__page"));
  }

  @Test
  void javaFileManagerCreatesMissingOutputLists() {
    WeblogicJavaFileManager files = new WeblogicJavaFileManager();
    // No list exists for this name yet, so one holding just the new file is created.
    Object file = files.getJavaFileForOutput("jsp_servlet.__page");
    assertEquals(Collections.singletonList(file), files._classesMap.get("jsp_servlet.__page"));
  }
}
