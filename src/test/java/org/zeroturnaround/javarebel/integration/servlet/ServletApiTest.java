/*
 * Runs three checks under the agent. A live Jetty servlet captures its context, request and
 * response, and these are type-checked after the server stops. Loading each API's ServletContext
 * through a fresh isolated loader must log the matching API version to System.err while
 * servlet.stub.log is set. A child JVM launched with this JVM's arguments puts the jakarta API on
 * the boot class path and reports back only through its exit code. jakartaApiIsRebel is shared by
 * the in-process test and BootMain.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Under the agent the javax and jakarta servlet interfaces carry the plug-in's interfaces, whether a
 * container's loader or the boot loader defines them, and patching a servlet context reports the version
 * of that context's own servlet API.
 */
class ServletApiTest {

  @Test
  void containerContextRequestAndResponseAreRebelTypes() throws Exception {
    // Slots 0, 1 and 2 receive the context, request and response as seen inside doGet. They stay
    // null if the request never reaches the servlet, which makes the later instanceof checks fail.
    Object[] seen = new Object[3];
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    try {
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(new ServletHolder(new HttpServlet() {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
          seen[0] = getServletContext();
          seen[1] = req;
          seen[2] = resp;
        }
      }), "/");
      server.setHandler(context);
      server.start();
      URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
      // The 200 status confirms that doGet ran before the captured objects are checked.
      assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }
    finally {
      server.stop();
    }
    assertTrue(seen[0] instanceof RebelServletContext);
    assertTrue(seen[1] instanceof RebelHttpServletRequest);
    assertTrue(seen[2] instanceof RebelHttpServletResponse);
    assertTrue(jakartaApiIsRebel());
  }

  static boolean jakartaApiIsRebel() {
    return RebelServletContext.class.isAssignableFrom(jakarta.servlet.ServletContext.class)
        && RebelHttpServletRequest.class.isAssignableFrom(jakarta.servlet.http.HttpServletRequest.class)
        && RebelHttpServletResponse.class.isAssignableFrom(jakarta.servlet.http.HttpServletResponse.class);
  }

  @Test
  void reportsTheContextsOwnApiVersion() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The property and the redirected System.err are both undone in finally, so later tests log to
    // the real stream again.
    System.setProperty("servlet.stub.log", "true");
    System.setErr(new PrintStream(log, true));
    try (URLClassLoader javax = ActivationTest.apiLoader(javax.servlet.ServletContext.class);
         URLClassLoader jakarta = ActivationTest.apiLoader(jakarta.servlet.ServletContext.class)) {
      // apiLoader hides the parent's servlet classes, so this load defines the interface in the
      // child loader, and that is when the patch runs and logs. The javax jar must report 3.1 and
      // the jakarta jar 5.0.
      javax.loadClass("javax.servlet.ServletContext");
      assertTrue(log.toString().contains("servlet-api version 3.1"), log.toString());
      // Clearing the buffer keeps the jakarta check from passing on text left over from the javax
      // load.
      log.reset();
      jakarta.loadClass("jakarta.servlet.ServletContext");
      assertTrue(log.toString().contains("servlet-api version 5.0"), log.toString());
    }
    finally {
      System.setErr(err);
      System.clearProperty("servlet.stub.log");
    }
  }

  /**
   * A second JVM with the jakarta API and the agent (as a plug-in jar puts it) on the boot class path; the
   * javax API on the class path activates the plug-in.
   */
  @Test
  void patchesTheApiOnTheBootClassPath() throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    String agentJar = null;
    // Every input argument of this JVM is copied, -javaagent included. The agent jar path is the
    // text between that prefix and the first '=', so the agent option must carry an '=' or
    // substring throws.
    for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      cmd.add(arg);
      if (arg.startsWith("-javaagent:")) {
        agentJar = arg.substring("-javaagent:".length(), arg.indexOf('='));
      }
    }
    // The jakarta API jar and the agent jar are both appended to the boot class path. The File is
    // built from the code source URI to turn the URL into a path.
    cmd.add("-Xbootclasspath/a:" + new File(jakarta.servlet.ServletContext.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + File.pathSeparator + agentJar);
    cmd.add("-Dservlet.stub.log=true");
    cmd.add("-cp");
    // The ordinary class path supplies BootMain and the javax API.
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(BootMain.class.getName());
    // Standard error is merged into standard output, so the version log and any failure text come
    // back as one string, which also serves as the assertion message.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    // The whole output is read before waitFor, so the child cannot stall on a full pipe.
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.contains("servlet-api version 5.0"), out);
  }

  public static class BootMain {
    public static void main(String[] args) {
      // Exits 0 only when the jakarta ServletContext has a null class loader, meaning the boot
      // loader defined it, and also carries the plugin's interfaces. Any other outcome exits 1.
      System.exit(jakarta.servlet.ServletContext.class.getClassLoader() == null && jakartaApiIsRebel() ? 0 : 1);
    }
  }
}
