/*
 * Builds the Equinox adaptor from the isolated equinox jars with stubs. A ContextController and
 * its ProxyContext are allocated without constructors. Every method of the Bundle proxy returns a
 * BundleWiring proxy, and every method of that proxy returns the isolated loader.
 * servlet.stub.webroot points at a temporary folder holding img/a.png, which each servlet-context
 * lookup below must find.
 */
package org.zeroturnaround.javarebel.integration.servlet.liferay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.javarebel.integration.servlet.Isolated.*;

import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;

/**
 * The Equinox ServletContextAdaptor registers itself and answers replaced paths from the web
 * root, with a leading slash added for getResource and getResourceAsStream.
 */
class EquinoxServletContextAdaptorTest {

  @Test
  void registersAndAnswersReplacedPaths(@TempDir Path tmp) throws Exception {
    Path file = Files.createDirectories(tmp.resolve("img")).resolve("a.png");
    Files.write(file, "png".getBytes());
    System.setProperty("servlet.stub.webroot", tmp.toString());
    String pkg = "org.eclipse.equinox.http.servlet.internal.";
    try (URLClassLoader cl = loader("equinox")) {
      // Only proxyContext is given a value; the other fields of the allocated controller keep
      // their default values.
      Object controller = allocate(cl.loadClass(pkg + "context.ContextController"));
      set(controller, "proxyContext", allocate(cl.loadClass(pkg + "context.ProxyContext")));
      Object wiring = proxy(cl, "org.osgi.framework.wiring.BundleWiring", n -> cl);
      Object bundle = proxy(cl, "org.osgi.framework.Bundle", n -> wiring);
      // Takes the first public constructor, which must accept these five arguments; the last three
      // are null.
      Object adaptor = cl.loadClass(pkg + "servlet.ServletContextAdaptor").getConstructors()[0]
          .newInstance(controller, bundle, null, null, null);

      StandInServletIntegration integration = (StandInServletIntegration) ServletIntegrationFactory.getInstance();
      assertTrue(integration.getRegisteredContexts().stream().anyMatch(c -> c == adaptor));
      // The relative path reaches the same file that /img/a.png names.
      assertEquals(file.toUri().toURL(), call(adaptor, "getResource", "img/a.png"));
      try (InputStream in = (InputStream) call(adaptor, "getResourceAsStream", "img/a.png")) {
        assertEquals("png", new String(in.readAllBytes()));
      }
      // getResourcePaths lists the folder's entries as context paths with the full /img/ prefix;
      // here that is the one file.
      assertEquals(Collections.singleton("/img/a.png"), call(adaptor, "getResourcePaths", "/img/"));
      // getRealPath answers with the file system path of the file in the web root.
      assertEquals(file.toString(), call(adaptor, "getRealPath", "/img/a.png"));
    }
    finally {
      System.clearProperty("servlet.stub.webroot");
    }
  }
}
