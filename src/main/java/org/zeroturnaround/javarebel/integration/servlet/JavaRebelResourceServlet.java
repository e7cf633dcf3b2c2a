/*
 * Serves static files and directories out of the web application's own resources in answer to GET
 * and POST, so it acts as a fallback file server. Each request goes through handle, which checks
 * the resource exists and then picks one of four outcomes: a 404, the file's bytes, a redirect, or
 * a generated HTML listing. A path with no trailing slash that has no readable stream is
 * redirected to the same path with a slash. A slash path is sent on to its first existing welcome
 * file, or else listed. Every failure is logged and rethrown as a ServletException.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.servlet.util.IoUtil;
import org.zeroturnaround.javarebel.integration.servlet.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.servlet.util.ServletUtil;

public class JavaRebelResourceServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Built once per instance from the simple class name and identity hash, so log lines from
   * several instances can be told apart.
   */
  private final String logPrefix;

  public static final String SERVLET_NAME = "defaultServlet";

  public static final String URL_PATTERN = "/";

  /**
   * Order matters: the first of these found in a directory wins.
   */
  private static final String[] welcomeFiles = { "welcome.html", "index.html", "index.htm", "index.jsp" };

  /**
   * When null, sendData decodes text with the platform default charset.
   */
  private String fileEncoding = null;

  public JavaRebelResourceServlet() {
    logPrefix = new StringBuffer(JavaRebelResourceServlet.class.getSimpleName()).append("@").append(System.identityHashCode(this)).append(" ").toString();
  }

  public void init() {
    // The context description is only built when logging is on.
    if (log.isEnabled()) {
      ServletContext context = getServletContext();

      String contextDesc = new StringBuffer(context.getClass().getName()).append("@").append(System.identityHashCode(context)).toString();

      log.log(new StringBuffer().append(logPrefix).append("initialized under Servlet Context ").append(contextDesc).toString());
    }
  }

  public void destroy() {
    log.log(new StringBuffer().append(logPrefix).append("destroyed").toString());
  }

  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    super.service(req, resp);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
    try {
      handle(req, resp);
    }
    catch (Exception e) {
      log.log(new StringBuffer().append(logPrefix).append("failed:").toString());
      log.error(e);
      // Wrapped because doGet may only throw ServletException; the message and cause are kept.
      throw new ServletException(e.getMessage(), e);
    }
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
    try {
      handle(req, resp);
    }
    catch (Exception e) {
      log.log(new StringBuffer().append(logPrefix).append("failed:").toString());
      log.error(e);
      throw new ServletException(e.getMessage(), e);
    }
  }

  private void handle(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String uri = ServletUtil.getUriFromRequest(req);
    ServletContext servletContext = getServletContext();

    if (!ServletUtil.exists(servletContext, uri)) {
      // sendError on a committed response throws IllegalStateException, so the error is skipped
      // once output has begun.
      if (!resp.isCommitted()) {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }

      return;
    }

    InputStream in = servletContext.getResourceAsStream(uri);

    try {
      // For example, "/docs" with no stream is redirected to "/docs/", and "/docs/" goes to the
      // welcome-file search.
      boolean serveData = (in != null) & (!uri.endsWith("/"));

      if (serveData) {
        String contentType = servletContext.getMimeType(uri);

        if (contentType != null) {
          resp.setContentType(contentType);
        }

        sendData(req, resp, in, contentType);
      }
      else {
        if (!uri.endsWith("/")) {
          // With the trailing slash, relative links in the served page resolve against the
          // directory.
          redirect(req, resp, new StringBuffer().append(uri).append("/").toString());
        }
        else {
          // Directory.
          for (int i = 0; i < welcomeFiles.length; i++) {
            String filename = welcomeFiles[i];
            String redirectPath = new StringBuffer().append(uri).append(filename).toString();

            if (ServletUtil.exists(servletContext, redirectPath)) {
              redirect(req, resp, redirectPath);
              return;
            }
          }

          // The listing later appends each entry to the directory path, so entries are passed
          // through removePrefix with this uri first.
          List paths = MiscUtil.removePrefix(uri, servletContext.getResourcePaths(uri));

          sendDirectory(req, resp, uri, paths);
        }
      }
    }
    finally {
      // Runs on every outcome, including redirects and failures; a failed close is only logged, so
      // it cannot replace the response already chosen.
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          log.error(e);
        }
      }
    }
  }

  private void redirect(HttpServletRequest req, HttpServletResponse resp, String uri) throws IOException {
    if (resp.isCommitted()) {
      return;
    }

    String contextPath = req.getContextPath();

    log.log(new StringBuffer().append(logPrefix).append("redirecting to '").append(uri).append("'").toString());
    // The uri is relative to the web application, so the context path is put in front to form the
    // browser-visible target.
    resp.sendRedirect(new StringBuffer().append(contextPath).append(uri).toString());
  }

  private void sendData(HttpServletRequest req, HttpServletResponse resp, InputStream in, String contentType) throws Exception {
    if ((in instanceof ByteArrayInputStream) && (!resp.isCommitted())) {
      // For a ByteArrayInputStream, available() is exactly the bytes left, so the length is known;
      // for other streams it is only an estimate.
      resp.setContentLength(in.available());
    }

    OutputStream ostream = null;
    PrintWriter writer = null;

    try {
      ostream = resp.getOutputStream();
    }
    catch (IllegalStateException e) {
      // getOutputStream fails if a writer was already taken. Text-like types (null, "text/...",
      // "...xml") fall back to the writer; for example, "image/png" rethrows.
      if ((contentType == null) || (contentType.startsWith("text")) || (contentType.endsWith("xml"))) {
        writer = resp.getWriter();
      }
      else {
        throw e;
      }
    }

    if (ostream != null) {
      IoUtil.copy(in, ostream);
    }
    else {
      Reader reader;

      if (fileEncoding == null) {
        reader = new InputStreamReader(in);
      }
      else {
        reader = new InputStreamReader(in, fileEncoding);
      }

      IoUtil.copy(reader, writer);
    }
  }

  private void sendDirectory(HttpServletRequest req, HttpServletResponse resp, String uri, Collection subPaths) throws IOException {
    String contextPath = req.getContextPath();
    // Both the title and the links use the full browser path, context path included.
    String path = new StringBuffer().append(contextPath).append(uri).toString();

    if (!resp.isCommitted()) {
      // A content type set after commit would be ignored, so it is only set before.
      resp.setContentType("text/html; charset=utf-8");
    }

    PrintWriter out = resp.getWriter();

    String title = new StringBuffer().append("Directory: ").append(path).toString();
    String parentHref = ServletUtil.encodeUrl(ServletUtil.getParentDirectory(path));

    out.print("<html><head>");
    out.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
    out.print("<title>");
    out.print(escapeHtml(title));
    out.print("</title></head>");
    out.print("<body><h1>");
    out.print(escapeHtml(title));
    out.print("</h1><table border=\"0\">");
    out.print("<tr><td><a href=\"");
    out.print(parentHref);
    out.print("\">Parent Directory</a></td></tr>");

    // The TreeSet sorts entry names and drops duplicates.
    Collection paths = new TreeSet(subPaths);
    for (Iterator it = paths.iterator(); it.hasNext();) {
      String subPath = (String) it.next();

      if (subPath.startsWith(".")) /* don't show hidden files */ {
        continue;
      }

      out.print("<tr><td><a href=\"");
      // The link target is URL-encoded, while the visible name is HTML-escaped separately.
      out.print(ServletUtil.encodeUrl(new StringBuffer().append(path).append(subPath).toString()));
      out.print("\">");
      out.print(escapeHtml(subPath));
      out.print("</a></td></tr>");
    }

    out.print("</table></body></html>");
  }

  /**
   * Replaces the five markup characters so the text can sit in element content or in a quoted
   * attribute; for example, "a<b" becomes "a&lt;b".
   */
  private static String escapeHtml(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
