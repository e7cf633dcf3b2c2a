/*
 * Starts a web application in a TomcatServletContainer loaded by loader("virgo"), through a handle
 * proxy that hands out the servlet context sc. start then builds a BundleWebResourceRoot over a
 * Context proxy that returns the same sc. Both tests call start first and work with the container,
 * handle and root it leaves, and try-with-resources closes the loader. One test creates a jar
 * resource set, checks the lookup through the servlet integration, and checks unregistering on
 * stop. The other creates a set for a jar whose only counterpart is a directory under the web
 * root.
 */
package org.zeroturnaround.javarebel.integration.servlet.virgo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.javarebel.integration.servlet.Isolated.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;

/**
 * Gemini Web (Virgo) registers a started web application's context, unregisters it on stop,
 * makes a JAR resource set an additional web resource, and replaces a /WEB-INF/lib jar that has a
 * transparent root in the web root by that root.
 */
class VirgoTest {
  /**
   * Package prefix shared by the container classes loaded below.
   */
  static final String GEMINI = "org.eclipse.gemini.web.tomcat.internal.";

  /**
   * Set by start, and fresh for each test, since JUnit runs each test method on a new instance.
   */
  ServletContext sc;
  Object container;
  Object handle;
  Object root;

  URLClassLoader start() throws Exception {
    URLClassLoader cl = loader("virgo");
    sc = servletContext();
    // The lambda returns sc whatever name it gets, so the handle's servlet context is sc.
    handle = proxy(cl, "org.eclipse.gemini.web.core.spi.WebApplicationHandle", n -> sc);
    container = cl.loadClass(GEMINI + "TomcatServletContainer").getConstructor().newInstance();
    call(container, "startWebApplication", handle);
    Object context = proxy(cl, "org.apache.catalina.Context", n -> "getServletContext".equals(n) ? sc : null);
    // The first constructor takes the context proxy; because getServletContext is answered, the
    // root works on sc.
    root = cl.loadClass(GEMINI + "bundleresources.BundleWebResourceRoot").getConstructors()[0].newInstance(context);
    return cl;
  }

  void createJarSet(ClassLoader cl, URL url) throws Exception {
    // The enum constant is read reflectively because the enum comes from the container loader, not
    // the test class path.
    Object jarType = cl.loadClass("org.apache.catalina.WebResourceRoot$ResourceSetType").getField("RESOURCE_JAR").get(null);
    call(root, "createWebResourceSet", jarType, "/", url, "/META-INF/resources");
  }

  boolean registered() {
    return ((StandInServletIntegration) ServletIntegrationFactory.getInstance()).getRegisteredContexts().contains(sc);
  }

  @Test
  void registersContextAndJarResourceSets(@TempDir Path tmp) throws Exception {
    File jar = tmp.resolve("lib.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("META-INF/resources/a.txt"));
      out.write('a');
    }
    try (URLClassLoader cl = start()) {
      assertTrue(registered());
      // The jar's root URL. The set maps the jar's /META-INF/resources at "/", so /a.txt is
      // expected at that entry's jar URL.
      createJarSet(cl, new URL("jar:" + jar.toURI() + "!/"));
      ServletIntegration integration = ServletIntegrationFactory.getInstance();
      assertEquals(new URL("jar:" + jar.toURI() + "!/META-INF/resources/a.txt"),
          integration.getResource((RebelServletContext) sc, "/a.txt"));

      call(container, "stopWebApplication", handle);
      assertFalse(registered());
    }
  }

  @Test
  void replacesWebInfLibJarByItsTransparentRoot(@TempDir Path tmp) throws Exception {
    // A directory named lib.jar in the web root's WEB-INF/lib; the app's own lib.jar never exists.
    Path transparent = Files.createDirectories(tmp.resolve("webroot/WEB-INF/lib/lib.jar"));
    System.setProperty("servlet.stub.webroot", tmp.resolve("webroot").toString());
    try (URLClassLoader cl = start()) {
      createJarSet(cl, new URL("jar:" + tmp.resolve("app/WEB-INF/lib/lib.jar").toUri() + "!/"));
      Object[] sets = (Object[]) call(root, "getJarResources");
      // The only set's base must be that directory, not the jar.
      assertEquals(transparent.toFile(), new File((String) call(sets[0], "getBase")));
    }
    finally {
      System.clearProperty("servlet.stub.webroot");
    }
  }
}
