package org.zeroturnaround.javarebel.integration.servlet.liferay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.javarebel.integration.servlet.Isolated.*;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;

/**
 * Liferay's CustomServletContextHelper registers itself with its bundle root as an additional
 * web resource, and answers replaced resources (also as streams) from there.
 */
class CustomServletContextHelperTest {

  @Test
  void registersBundleRootAndAnswersReplacedResources(@TempDir Path tmp) throws Exception {
    Path file = Files.write(tmp.resolve("x.txt"), "x".getBytes());
    URL root = tmp.toUri().toURL();
    try (URLClassLoader cl = loader("liferay")) {
      Class<?> bundleClass = cl.loadClass("org.osgi.framework.Bundle");
      // All other Bundle methods answer null, or false for boolean ones.
      Object bundle = proxy(cl, bundleClass.getName(), n -> "getEntry".equals(n) ? root : null);
      Object helper = cl.loadClass("com.liferay.portal.osgi.web.servlet.context.helper.internal.CustomServletContextHelper")
          .getConstructor(bundleClass).newInstance(bundle);

      StandInServletIntegration integration = (StandInServletIntegration) ServletIntegrationFactory.getInstance();
      assertTrue(integration.getRegisteredContexts().stream().anyMatch(c -> c == helper));
      // The name x.txt, given without a leading slash, resolves against the root to the file
      // written above.
      assertEquals(file.toUri().toURL(), call(helper, "getResource", "x.txt"));
      // The stream is closed by the try block after its single byte is read.
      try (InputStream in = (InputStream) call(helper, "getResourceAsStream", "/x.txt")) {
        assertEquals("x", new String(in.readAllBytes()));
      }
    }
  }
}
