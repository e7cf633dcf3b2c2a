/*
 * Starts a Jetty Maven plugin web app on a free loopback port, with servlet.stub.webroot naming a
 * separate folder that holds hello.txt. The war folder contains only an empty WEB-INF. A 200 with
 * the expected text therefore shows the file was served from the web root. The server and the
 * system property are torn down in finally.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.maven.plugin.JettyWebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Jetty Maven plugin web app serves a file that exists only in the web root, and 404s a file
 * that is nowhere.
 */
class JettyWebAppContextTest {

  @Test
  void servesWebRootFile(@TempDir Path tmp) throws Exception {
    // Only WEB-INF is created, so the war folder has no file of its own to serve.
    Path app = Files.createDirectories(tmp.resolve("app/WEB-INF"));
    Path webRoot = Files.createDirectories(tmp.resolve("webroot"));
    Files.write(webRoot.resolve("hello.txt"), "from the web root".getBytes(StandardCharsets.UTF_8));

    System.setProperty("servlet.stub.webroot", webRoot.toString());
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    try {
      JettyWebAppContext context = new JettyWebAppContext();
      context.setContextPath("/");
      // app.getParent() is the app folder, which is the parent of WEB-INF.
      context.setWar(app.getParent().toString());
      server.setHandler(context);
      server.start();
      String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();

      HttpURLConnection found = (HttpURLConnection) new URL(base + "/hello.txt").openConnection();
      assertEquals(200, found.getResponseCode());
      assertEquals("from the web root", read(found.getInputStream()));

      HttpURLConnection missing = (HttpURLConnection) new URL(base + "/missing.txt").openConnection();
      assertEquals(404, missing.getResponseCode());
    }
    finally {
      server.stop();
      System.clearProperty("servlet.stub.webroot");
    }
  }

  static String read(InputStream in) throws Exception {
    try (InputStream i = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // read returns -1 at end of stream, which ends the loop. The try-with-resources above closes
      // the stream either way.
      for (int n; (n = i.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      // All bytes are gathered before one decode, so a UTF-8 character split across two reads
      // still decodes correctly.
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
