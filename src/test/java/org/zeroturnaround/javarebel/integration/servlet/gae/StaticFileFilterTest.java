/*
 * Runs both App Engine filters from an isolated loader over the appengine jars, with
 * servlet.stub.webroot pointing at a temporary folder that holds a.css. Each filter gets a context
 * instance made without a constructor. That instance is registered with the servlet integration
 * and written into the filter's servletContext field, and then getResource is called by
 * reflection.
 */
package org.zeroturnaround.javarebel.integration.servlet.gae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.zeroturnaround.javarebel.integration.servlet.Isolated.*;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * Both App Engine StaticFileFilters serve a replaced file from the web root and give no resource
 * for a replaced path missing from it (the jetty9 one through the widened Resource.newResource).
 */
class StaticFileFilterTest {

  @Test
  void servesReplacedFilesFromWebRoot(@TempDir Path tmp) throws Exception {
    Path file = Files.write(tmp.resolve("a.css"), "css".getBytes());
    // Cleared in finally, so later tests do not see this web root.
    System.setProperty("servlet.stub.webroot", tmp.toString());
    try (URLClassLoader cl = loader("appengine")) {
      // Each pair names a filter class and the container servlet context class that goes into that
      // filter's servletContext field.
      String[][] filters = {
          { "com.google.appengine.tools.development.StaticFileFilter", "org.mortbay.jetty.handler.ContextHandler$SContext" },
          { "com.google.appengine.tools.development.jetty9.StaticFileFilter", "org.eclipse.jetty.server.handler.ContextHandler$Context" } };
      for (String[] f : filters) {
        Object filter = cl.loadClass(f[0]).getConstructor().newInstance();
        // The cast on the next line holds only if the agent has made this class a
        // RebelServletContext.
        Object context = allocate(cl.loadClass(f[1]));
        ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) context);
        set(filter, "servletContext", context);

        // getResource returns a resource object, and its getURL must equal the URL of the
        // temporary file.
        assertEquals(file.toUri().toURL(), call(call(filter, "getResource", "/a.css"), "getURL"), f[0]);
        assertNull(call(filter, "getResource", "/missing.css"), f[0]);
      }
    }
    finally {
      System.clearProperty("servlet.stub.webroot");
    }
  }
}
