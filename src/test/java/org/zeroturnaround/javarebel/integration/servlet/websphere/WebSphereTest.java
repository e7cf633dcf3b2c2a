/*
 * Runs Open Liberty classes, loaded from the jars under target/liberty through one shared
 * URLClassLoader, against the integration's processors. patched() reads a class's bytes and passes
 * them through each processor the StandInIntegration lists for that name, and has() then looks for
 * the fields, methods or interfaces they should add. The remaining tests build Liberty objects
 * reflectively, fill their collaborators with null-answering proxies from proxy(), invoke methods
 * by name and argument count through call(), and check the behaviour the processed classes show.
 * System properties and System.err are changed only inside try/finally, so later tests see them
 * restored.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMember;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInIntegration;
import org.zeroturnaround.javarebel.websphere.JrServletContextProvider;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSource;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSourceContainer;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

/**
 * The WebSphere processors on Open Liberty's classes (target/liberty, unpacked by the build) and
 * on the WebGroupImpl stand-in; the JSP classes that build outside a server, and WasJspUtil.
 */
class WebSphereTest {

  /**
   * Built once during class initialization. The directory target/liberty must exist, since
   * listFiles gives null otherwise and class initialization fails for every test.
   */
  static final ClassLoader LIBERTY = liberty();

  /**
   * Each file in target/liberty becomes one URL, in the order listFiles returns them. The parent
   * is the test's own loader, and URLClassLoader delegates to its parent first, so the
   * integration's and JUnit's classes resolve there.
   */
  static ClassLoader liberty() {
    File[] jars = new File("target/liberty").listFiles();
    URL[] urls = new URL[jars.length];
    try {
      for (int i = 0; i < jars.length; i++) {
        urls[i] = jars[i].toURI().toURL();
      }
    }
    catch (Exception e) {
      // toURL's checked MalformedURLException is rethrown unchecked because this runs from a
      // static field initializer.
      throw new IllegalStateException(e);
    }
    return new URLClassLoader(urls, WebSphereTest.class.getClassLoader());
  }

  static Class<?> load(String name) throws Exception {
    // Passing false loads the class without running its static initializer.
    return Class.forName(name, false, LIBERTY);
  }

  /** A proxy of the named interfaces whose methods all answer null (false, 0). */
  static Object proxy(ClassLoader cl, String... names) throws Exception {
    Class<?>[] types = new Class<?>[names.length];
    for (int i = 0; i < names.length; i++) {
      // Each interface is resolved through cl, so the proxy implements that loader's types, for
      // example Liberty's servlet API rather than the test's.
      types[i] = Class.forName(names[i], false, cl);
    }
    // Two proxies are equal only when they are the same object, and hashCode is the identity hash.
    // boolean and long methods answer false and 0L; every other method answers null. Callers must
    // not invoke methods returning other primitives, since null cannot be unboxed into them.
    return Proxy.newProxyInstance(cl, types, (p, m, a) ->
      m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p)
        : m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L : null);
  }

  /** A servlet context of that API (RebelServletContext once patched) whose replaced resources live in dir. */
  static RebelServletContext context(Path dir, String api) throws Exception {
    // api is "javax" or "jakarta"; for example, "jakarta" names jakarta.servlet.ServletContext.
    // The cast succeeds only if that interface, as LIBERTY loads it, has been made to extend
    // RebelServletContext.
    RebelServletContext sc = (RebelServletContext) proxy(LIBERTY, api + ".servlet.ServletContext");
    // After this call, lookups that go through sc find the files in dir ahead of the deployed
    // ones, as the JSP tests below rely on.
    ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, dir.toFile());
    return sc;
  }

  static Object call(Object target, String method, Object... args) throws Exception {
    // Takes the first public method, inherited ones included, whose name and argument count match.
    // Overloads of equal arity are not told apart, and primitive results come back boxed, which is
    // why the tests compare against 1000L or true.
    for (java.lang.reflect.Method m : target.getClass().getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  static String read(Object in) throws Exception {
    // The stream is closed even when reading fails.
    try (InputStream i = (InputStream) in) {
      return new String(i.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The class as the agent hands it over: the bytes run through every processor registered for it. */
  static CtClass patched(String name, boolean[] changed) throws Exception {
    byte[] bytes;
    // The class file is read as a resource rather than loaded, so these are the bytes before any
    // processor has run.
    try (InputStream in = LIBERTY.getResourceAsStream(name.replace('.', '/') + ".class")) {
      bytes = in.readAllBytes();
    }
    // original keeps the first array, and the change check compares contents. A processor that
    // returns an equal copy therefore counts as no change.
    byte[] original = bytes;
    // Processors run in the order getProcessors returns them, each receiving the previous one's
    // output.
    for (ClassBytecodeProcessor p : StandInIntegration.INSTANCE.getProcessors(name, false)) {
      bytes = p.process(LIBERTY, name, bytes);
    }
    // A fresh ClassPool parses the final bytes; invalid output from a processor makes this throw.
    CtClass c = new ClassPool().makeClass(new ByteArrayInputStream(bytes));
    c.defrost();
    // changed is a one-element array used as an out parameter, since the return value is already
    // the CtClass.
    changed[0] = !Arrays.equals(original, bytes);
    return c;
  }

  /**
   * member is matched against declared field names, then declared method names, then the class
   * file's interface names. Interface names are fully qualified, so the targets table gives
   * interfaces by their class name.
   */
  static boolean has(CtClass c, String member) throws Exception {
    for (CtMember m : c.getDeclaredFields()) {
      if (m.getName().equals(member)) {
        return true;
      }
    }
    for (CtMember m : c.getDeclaredMethods()) {
      if (m.getName().equals(member)) {
        return true;
      }
    }
    return Arrays.asList(c.getClassFile().getInterfaces()).contains(member);
  }

  @Test
  void everyProcessorAppliesAndAddsItsMembers() throws Exception {
    // For example, ext expands to "com.ibm.ws.jsp.webcontainerext.".
    String ws = "com.ibm.ws.", wc = ws + "webcontainer.", jsp = ws + "jsp.", ext = jsp + "webcontainerext.";
    // Each row names a class first, then the members or interfaces its processors must add. A row
    // holding only the class name just requires the bytes to change.
    String[][] targets = {
      { wc + "webapp.WebApp", "__handleRequest", "__shouldDefineRebelServlet", "__hasRebelServlet" },
      { wc + "osgi.webapp.WebApp" }, { wc + "servlet.ServletConfig" }, { wc + "servlet.TargetConfig" },
      { wc + "servlet.CacheServletWrapper", "__handleRequest" }, { wc + "WebContainer", "__processed" },
      { wc + "webapp.WebGroup" }, { wc + "webapp.WebGroupImpl", "__processed" },
      { jsp + "JspOptions", "__processed" }, { jsp + "taglib.TagLibraryCache", "__processed" },
      { jsp + "inputsource.JspInputSourceImpl", "__url", "getRebelURL", JrWasJspInputSource.class.getName() },
      { jsp + "inputsource.JspInputSourceContainerImpl", "getRebelURL", "getOriginalURL", JrWasJspInputSourceContainer.class.getName() },
      { jsp + "translator.resource.TagFileResourcesImpl", "__processed" },
      { jsp + "translator.visitor.validator.ValidateVisitor", "__processed" },
      { jsp + "translator.visitor.generator.GeneratorUtils", "__processed" },
      { ext + "AbstractJSPExtensionServletWrapper", "__processed", "__createJspInputSource" },
      { ext + "AbstractJSPExtensionProcessor", "__processed" }, { ext + "JSPExtensionProcessor", "__processed" },
      { ext + "JspDependent", "rebelFilePath" },
      { ext + "JSPExtensionContext", "jrGetServletContext", JrServletContextProvider.class.getName() },
      { ext + "JSPExtensionClassLoader", "getClassResource", ClassResourceSource.class.getName() } };
    // Anything a processor prints to System.err while processing lands in captured, and that makes
    // the final assertion fail.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // The property is set only for the processing and is cleared in finally.
    System.setProperty("rebel.fileservlet_plugin", "true");
    System.setErr(new PrintStream(captured, true));
    try {
      for (String[] t : targets) {
        boolean[] changed = new boolean[1];
        CtClass c = patched(t[0], changed);
        assertTrue(changed[0], t[0] + " unchanged");
        for (int i = 1; i < t.length; i++) {
          assertTrue(has(c, t[i]), t[0] + " lacks " + t[i]);
        }
      }
      // on Liberty, checkForTranslation and initialize live in the abstract wrapper: nothing to patch here
      boolean[] changed = new boolean[1];
      // This class must come through the processors byte-for-byte unchanged.
      patched(ext + "JSPExtensionServletWrapper", changed);
      assertFalse(changed[0]);
    }
    finally {
      System.setErr(err);
      System.clearProperty("rebel.fileservlet_plugin");
    }
    // Checked only after System.err is restored, so a failure message goes to the real stream.
    assertEquals("", captured.toString());
  }

  @Test
  void jspOptionsTurnReloadingOn() throws Exception {
    // A JspOptions built with no configuration must already report reloading enabled, an interval
    // of 1000 and dependency tracking.
    Object options = load("com.ibm.ws.jsp.JspOptions").getConstructor().newInstance();
    assertEquals(1000L, call(options, "getReloadInterval"));
    assertEquals(true, call(options, "isReloadEnabled"));
    assertEquals(true, call(options, "isTrackDependencies"));
  }

  @Test
  void jspInputSourceReadsTheJspOfTheWebRoot(@TempDir Path tmp) throws Exception {
    Path app = Files.createDirectories(tmp.resolve("app"));
    Path webRoot = Files.createDirectories(tmp.resolve("webroot"));
    Files.write(app.resolve("a.jsp"), "deployed".getBytes(StandardCharsets.UTF_8));
    Files.write(webRoot.resolve("a.jsp"), "replaced".getBytes(StandardCharsets.UTF_8));
    Class<?> impl = load("com.ibm.ws.jsp.inputsource.JspInputSourceImpl");

    // a jakarta context, as the jakarta flavour's JSP wrapper passes
    WasJspUtil.enterFindJspSource(context(webRoot, "jakarta"));
    Object source;
    try {
      source = impl.getConstructor(URL.class, String.class, URLStreamHandler.class).newInstance(app.toUri().toURL(), "/a.jsp", null);
    }
    finally {
      // In finally, so a constructor that throws does not leave the context entered.
      WasJspUtil.exitFindJspSource();
    }
    assertEquals(webRoot.resolve("a.jsp").toUri().toURL(), ((JrWasJspInputSource) source).getRebelURL());
    assertEquals("replaced", read(call(source, "getInputStream")));

    Object outside = impl.getConstructor(URL.class, String.class, URLStreamHandler.class).newInstance(app.toUri().toURL(), "/a.jsp", null);
    assertEquals("deployed", read(call(outside, "getInputStream")));
  }

  @Test
  void findsTheJspOfAJarContextInItsWorkspaceFolder(@TempDir Path tmp) throws Exception {
    // An empty jar file is enough, because only its path is used.
    Path jar = Files.write(tmp.resolve("tags.jar"), new byte[0]);
    Path dir = Files.createDirectories(tmp.resolve("workspace/META-INF/tags"));
    Files.write(dir.resolve("a.tag"), new byte[0]);
    // context is jar:file:…/tags.jar!/ and original resolves to
    // jar:file:…/tags.jar!/META-INF/tags/a.tag.
    URL context = new URL("jar:" + jar.toUri() + "!/");
    URL original = new URL(context, "META-INF/tags/a.tag");

    // The value is "<jar path>|<workspace folder>". A path under that jar's context maps to the
    // same path under the workspace when the file exists there. b.tag does not exist, so the very
    // same original URL object comes back.
    System.setProperty("servlet.stub.webroot", jar + "|" + tmp.resolve("workspace"));
    try {
      assertEquals(dir.resolve("a.tag").toUri().toURL(), WasJspUtil.getJspURL(original, context, "META-INF/tags/a.tag"));
      assertSame(original, WasJspUtil.getJspURL(original, context, "META-INF/tags/b.tag"));
    }
    finally {
      System.clearProperty("servlet.stub.webroot");
    }
  }

  @Test
  void tagFileResourcesTrackTheTagFileOfAJarsWorkspaceFolder(@TempDir Path tmp) throws Exception {
    Path jar = Files.write(tmp.resolve("tags.jar"), new byte[0]);
    Path tag = Files.write(Files.createDirectories(tmp.resolve("workspace/META-INF/tags")).resolve("a.tag"), new byte[0]);
    // A fixed timestamp lets the tag file and the generated source be given equal times.
    assertTrue(tag.toFile().setLastModified(1000000000000L));
    Class<?> inputSource = load("com.ibm.wsspi.jsp.resource.JspInputSource");
    Object source;
    // The property is set only while the source is constructed, so the source itself must keep the
    // workspace file it resolved.
    System.setProperty("servlet.stub.webroot", jar + "|" + tmp.resolve("workspace"));
    try {
      source = load("com.ibm.ws.jsp.inputsource.JspInputSourceImpl").getConstructor(URL.class, String.class, URLStreamHandler.class)
        .newInstance(new URL("jar:" + jar.toUri() + "!/"), "/META-INF/tags/a.tag", null);
    }
    finally {
      System.clearProperty("servlet.stub.webroot");
    }
    // This builds the tag-file chain by reflection: a TagLibraryInfoImpl over the source, a
    // TagInfo from its seven-argument constructor, a TagFileInfo, JspOptions with an output
    // directory, then TagFileResourcesImpl with a null-answering JspCoreContext.
    Object library = load("com.ibm.ws.jsp.taglib.TagLibraryInfoImpl").getConstructor(String.class, inputSource).newInstance("/META-INF/a.tld", source);
    Object tagInfo = Arrays.stream(load("javax.servlet.jsp.tagext.TagInfo").getConstructors()).filter(c -> c.getParameterCount() == 7)
      .findFirst().get().newInstance("a", null, "scriptless", null, library, null, null);
    Object info = load("javax.servlet.jsp.tagext.TagFileInfo").getConstructors()[0].newInstance("a", "/META-INF/tags/a.tag", tagInfo);
    Object options = load("com.ibm.ws.jsp.JspOptions").getConstructor().newInstance();
    call(options, "setOutputDir", tmp.resolve("out").toFile());
    Object resources = load("com.ibm.ws.jsp.translator.resource.TagFileResourcesImpl").getConstructors()[0]
      .newInstance(source, info, options, proxy(LIBERTY, "com.ibm.wsspi.jsp.context.JspCoreContext"));

    // generated from the replaced tag file, so up to date; the jar itself is newer
    File generated = (File) call(resources, "getGeneratedSourceFile");
    // The generated source is created empty with the tag file's time. The just-written jar has the
    // current time, so isOutdated answers false only when it compares against the workspace tag
    // file.
    Files.write(Files.createDirectories(generated.getParentFile().toPath()).resolve(generated.getName()), new byte[0]);
    assertTrue(generated.setLastModified(1000000000000L));
    assertEquals(false, call(resources, "isOutdated"));
    // and isOutdated took the timestamp from the replaced file too
    java.lang.reflect.Field timestamp = load("com.ibm.ws.jsp.translator.resource.ResourcesImpl").getDeclaredField("sourceFileTimestamp");
    timestamp.setAccessible(true);
    assertEquals(1000000000000L, timestamp.get(resources));
  }

  @Test
  void wrappedContainerAnswersTheReplacedFile(@TempDir Path tmp) throws Exception {
    Files.write(tmp.resolve("a.jsp"), "replaced".getBytes(StandardCharsets.UTF_8));
    Class<?> entry = load("com.ibm.wsspi.adaptable.module.Entry");
    Object container = proxy(LIBERTY, "com.ibm.wsspi.adaptable.module.Container");

    // The proxy container answers null for every entry. The wrapper adds entries for the files
    // that lie in the context's replaced resources.
    Object wrapped = WasJspUtil.wrapContainer(container, context(tmp, "javax"), entry);
    Object a = call(wrapped, "getEntry", "/a.jsp");
    assertTrue(WasJspUtil.isWrappedEntry(a));
    assertEquals(tmp.resolve("a.jsp").toUri().toURL(), call(a, "getResource"));
    assertEquals("replaced", read(WasJspUtil.getInputStream(a)));
    // the container had no entry for it: what the file can't tell is unknown
    assertNull(call(a, "getRoot"));
    // b.jsp exists in neither tmp nor the container, so the answer stays null.
    assertNull(call(wrapped, "getEntry", "/b.jsp"));

    // the interfaces of the container's superclasses are kept
    assertTrue(((List<?>) WasJspUtil.wrapContainer(new ArrayList<String>() { }, null, entry)).isEmpty());
  }

  @Test
  void servletConfigAddsMappingsOnceItsContextIsInitialized() throws Exception {
    Class<?> webAppConfig = load("com.ibm.wsspi.webcontainer.webapp.WebAppConfig");
    List<Object> added = new ArrayList<>();
    Object app = Proxy.newProxyInstance(LIBERTY, new Class<?>[] { webAppConfig }, (p, m, a) -> {
      if (m.getName().equals("addServletMapping")) {
        // The second argument of each addServletMapping call is recorded; the test expects it to
        // be the pattern passed to addMapping.
        added.add(a[1]);
      }
      return null;
    });
    Object context = Proxy.newProxyInstance(LIBERTY, new Class<?>[] { load("com.ibm.wsspi.webcontainer.servlet.IServletContext") },
      (p, m, a) -> m.getReturnType() == boolean.class ? m.getName().equals("isInitialized") : null);
    Object config = load("com.ibm.ws.webcontainer.servlet.ServletConfig").getConstructor(String.class, webAppConfig).newInstance("s", app);
    call(config, "setIServletContext", context);
    Object check = load("com.ibm.wsspi.webcontainer.servlet.IServletConfig$CheckContextInitialized").getField("TRUE").get(null);

    // With CheckContextInitialized.TRUE and an initialized context, addMapping returns an empty
    // set of conflicting patterns and forwards "/x" at once to the WebAppConfig.
    assertEquals(Collections.emptySet(), call(config, "addMapping", check, new String[] { "/x" }));
    assertEquals(Arrays.asList("/x"), added);
  }

  @Test
  void jspDependentTracksTheReplacedFile(@TempDir Path tmp) throws Exception {
    File jsp = Files.write(tmp.resolve("a.jsp"), new byte[0]).toFile();
    Object translation = proxy(LIBERTY, "com.ibm.wsspi.jsp.context.translation.JspTranslationContext");
    Class<?> dependent = load("com.ibm.ws.jsp.webcontainerext.JspDependent");
    // The stored timestamp here is 1, which differs from the file's lastModified, so the dependent
    // reports outdated. Built with the file's real lastModified, it reports current.
    Object d = dependent.getConstructors()[0].newInstance("/a.jsp#" + jsp + "^1", translation);

    assertEquals("#" + jsp, call(d, "getDependentFilePath"));
    assertEquals(jsp.lastModified(), call(d, "getTimestamp"));
    assertEquals(true, call(d, "isOutdated"));
    Object current = dependent.getConstructors()[0].newInstance("/a.jsp#" + jsp + "^" + jsp.lastModified(), translation);
    assertEquals(false, call(current, "isOutdated"));
  }

  @Test
  void jspClassLoaderIsRegisteredAndServesJspClassFiles(@TempDir Path tmp) throws Exception {
    // An empty file is enough, since only its location is checked.
    Files.write(tmp.resolve("_a.class"), new byte[0]);
    Object loaderContext = proxy(LIBERTY, "com.ibm.wsspi.jsp.context.JspClassloaderContext");
    ClassLoader cl = (ClassLoader) load("com.ibm.ws.jsp.webcontainerext.JSPExtensionClassLoader").getConstructors()[0]
      .newInstance(new URL[] { tmp.toUri().toURL() }, loaderContext, "_a", new CodeSource(null, (Certificate[]) null), (PermissionCollection) null);

    StandInIntegration integration = StandInIntegration.INSTANCE;
    // Constructing the loader is all it takes to register it, with plugins and reload detection
    // disabled for it.
    assertTrue(integration.isRegisteredClassLoader(cl));
    assertTrue(integration.isPluginsDisabled(cl));
    assertTrue(integration.isReloadDetectionDisabled(cl));
    ClassResourceSource source = (ClassResourceSource) cl;
    // com.ibm._jsp._a resolves to _a.class at the root of the loader's URL. _b has no file, and
    // java.lang.String is not a JSP class, so both give null.
    assertTrue(String.valueOf(source.getClassResource("com.ibm._jsp._a")).contains(tmp.resolve("_a.class").toUri().getPath()));
    assertNull(source.getClassResource("com.ibm._jsp._b"));
    assertNull(source.getClassResource("java.lang.String"));
  }
}
