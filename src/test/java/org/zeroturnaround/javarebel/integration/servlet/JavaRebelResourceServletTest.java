/*
 * Starts a real Jetty server on a free loopback port with one context at /ctx, whose resource base
 * is a temporary folder. The test then sends plain HTTP GETs and checks the status, headers and
 * body of each response. Redirects are never followed, so each 302 is seen with its own Location
 * header. The server is stopped in finally even when an assertion fails.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JavaRebelResourceServlet, mapped to "/" in a Jetty context whose resource base is a folder, serves
 * files, redirects folders to their slash form and to their welcome file, lists the other folders, and
 * 404s what is missing.
 */
class JavaRebelResourceServletTest {

  @Test
  void servesTheContextsResources(@TempDir Path base) throws Exception {
    // The tree has a.txt with known bytes, a home/ folder holding only index.html for the
    // welcome-file redirect, and a list/ folder. list/ holds a subfolder, a name that needs both
    // URL and HTML escaping, and a dot file that must stay out of the listing.
    Files.write(base.resolve("a.txt"), "file bytes".getBytes("UTF-8"));
    Files.write(Files.createDirectories(base.resolve("home")).resolve("index.html"), new byte[0]);
    Path list = Files.createDirectories(base.resolve("list"));
    Files.createDirectories(list.resolve("sub"));
    Files.write(list.resolve("b<&>.txt"), new byte[0]);
    Files.write(list.resolve(".hidden"), new byte[0]);

    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    try {
      ServletContextHandler context = new ServletContextHandler();
      context.setContextPath("/ctx");
      context.setResourceBase(base.toString());
      context.addServlet(JavaRebelResourceServlet.class, JavaRebelResourceServlet.URL_PATTERN);
      server.setHandler(context);
      server.start();
      String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ctx";

      HttpURLConnection file = get(url + "/a.txt");
      assertEquals(200, file.getResponseCode());
      assertTrue(file.getContentType().startsWith("text/plain"), file.getContentType());
      assertEquals("file bytes", read(file));

      // This takes two hops: /home has no trailing slash, so it goes to /home/, and /home/ holds
      // index.html, so it goes on to that file. Only the end of the Location is compared, since it
      // may carry scheme and host.
      assertRedirect(url + "/home", "/ctx/home/");
      assertRedirect(url + "/home/", "/ctx/home/index.html");

      HttpURLConnection dir = get(url + "/list/");
      assertEquals(200, dir.getResponseCode());
      String html = read(dir);
      // The name b<&>.txt must be percent-encoded in the href (%3C, %26, %3E) and entity-escaped
      // in the link text.
      assertTrue(html.contains("/ctx/list/b%3C%26%3E.txt\">b&lt;&amp;&gt;.txt</a>"), html);
      // The listing puts the file entry ahead of the sub/ folder entry.
      assertTrue(html.indexOf(">b&lt;") < html.indexOf(">sub/</a>"), html);
      assertTrue(!html.contains("hidden"), html);

      assertEquals(404, get(url + "/missing.txt").getResponseCode());
    }
    finally {
      server.stop();
    }
  }

  static void assertRedirect(String url, String location) throws Exception {
    HttpURLConnection c = get(url);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").endsWith(location), c.getHeaderField("Location"));
  }

  static HttpURLConnection get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Without this, HttpURLConnection would follow the 302 itself, and assertRedirect would see
    // the final response instead.
    c.setInstanceFollowRedirects(false);
    return c;
  }

  static String read(HttpURLConnection c) throws Exception {
    // getInputStream throws on error statuses, so this is only called on responses expected to be
    // 200.
    return new String(c.getInputStream().readAllBytes(), "UTF-8");
  }
}
