// Stand-in for the file-servlet plug-in's JakartaFileServlet (jakarta.servlet): serves the resources of its
// ServletContext. Init parameters: "listings" (true: a folder without a welcome file lists its entries) and
// "welcomeFiles" (names tried for a folder, separated by "|" or ",").
package org.zeroturnaround.javarebel.integration.fileservlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class JakartaFileServlet extends HttpServlet {
  private boolean listings;
  private final List<String> welcomeFiles = new ArrayList<String>();

  public void init() throws ServletException {
    listings = Boolean.parseBoolean(getInitParameter("listings"));
    String w = getInitParameter("welcomeFiles");
    if (w != null) {
      for (String s : w.split("[|,]")) {
        if (s.trim().length() > 0) {
          welcomeFiles.add(s.trim());
        }
      }
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    ServletContext ctx = getServletContext();
    String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
    if (path.length() == 0) {
      path = "/";
    }
    if (!path.endsWith("/")) {
      if (isFolder(ctx, path)) {
        resp.sendRedirect(req.getContextPath() + path + "/");
        return;
      }
    }
    else {
      Set<?> entries = ctx.getResourcePaths(path);
      if (entries == null) {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      for (String w : welcomeFiles) {
        if (ctx.getResource(path + w) != null) {
          RequestDispatcher rd = ctx.getRequestDispatcher(path + w);
          if (rd != null) {
            rd.forward(req, resp);
            return;
          }
        }
      }
      if (listings) {
        list(path, entries, resp);
      }
      else {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      return;
    }
    InputStream in = ctx.getResource(path) == null ? null : ctx.getResourceAsStream(path);
    if (in == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      String type = ctx.getMimeType(path);
      resp.setContentType(type != null ? type : "application/octet-stream");
      OutputStream out = resp.getOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
    }
    finally {
      in.close();
    }
  }

  /** A folder has entries, or is a directory on disk. */
  private static boolean isFolder(ServletContext ctx, String path) throws IOException {
    Set<?> entries = ctx.getResourcePaths(path + "/");
    if (entries != null && !entries.isEmpty()) {
      return true;
    }
    URL u = ctx.getResource(path);
    if (u != null && "file".equals(u.getProtocol())) {
      try {
        return new File(u.toURI()).isDirectory();
      }
      catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  private static void list(String folder, Set<?> entries, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/html;charset=UTF-8");
    PrintWriter out = resp.getWriter();
    out.println("<html><body><h1>" + escape(folder) + "</h1><ul>");
    for (Object o : entries) {
      String e = String.valueOf(o);
      String name = e.startsWith(folder) ? e.substring(folder.length()) : e;
      out.println("<li><a href=\"" + escape(name) + "\">" + escape(name) + "</a></li>");
    }
    out.println("</ul></body></html>");
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
