/*
 * Calls init on an ApplicationContext holding a new ServletContextImpl, with servlet.stub.webroot
 * pointing at a temporary folder. It then checks that the servlet context was registered and that
 * getRealPath and getResource resolve a file there. Afterwards the context is unregistered and the
 * property is cleared in finally.
 */
package org.zeroturnaround.javarebel.integration.servlet.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.agent.StandInServletIntegration;

import com.sap.engine.services.servlets_jsp.server.runtime.context.ApplicationContext;
import com.sap.engine.services.servlets_jsp.server.runtime.context.ServletContextImpl;

/**
 * SAP NetWeaver (stand-ins in stubs/containers/sap): the application context registers its servlet
 * context after init, and the context answers replaced resources from the web root.
 */
class NetWeaverTest {

  @Test
  void initRegistersTheServletContextThatAnswersReplacedResources(@TempDir Path webRoot) throws Exception {
    // The file may be empty; it only has to exist in the web root.
    Files.write(webRoot.resolve("a.txt"), new byte[0]);
    StandInServletIntegration servlets = (StandInServletIntegration) ServletIntegrationFactory.getInstance();
    // Set before the context is created and initialized.
    System.setProperty("servlet.stub.webroot", webRoot.toString());
    try {
      ApplicationContext app = new ApplicationContext();
      app.servletContext = new ServletContextImpl();
      app.init();
      assertTrue(servlets.getRegisteredContexts().contains(app.servletContext));
      assertEquals(webRoot.resolve("a.txt").toString(), app.servletContext.getRealPath("/a.txt"));
      assertEquals(webRoot.resolve("a.txt").toUri().toURL(), app.servletContext.getResource("/a.txt"));
      // Unregistered so the shared registry does not keep this context for other tests.
      servlets.unregisterServletContext((RebelServletContext) app.servletContext);
    }
    finally {
      System.clearProperty("servlet.stub.webroot");
    }
  }
}
