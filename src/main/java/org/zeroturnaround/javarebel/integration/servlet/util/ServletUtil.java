package org.zeroturnaround.javarebel.integration.servlet.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

  /**
   * The context-relative path of the requested resource, never null and always starting with "/".
   * Include attributes win, so an included resource is served instead of the outer request's path.
   */
  public static String getUriFromRequest(HttpServletRequest req) {
    String uri = (String) req.getAttribute("javax.servlet.include.servlet_path");
    String pathInfo;

    if (uri != null) {
      pathInfo = (String) req.getAttribute("javax.servlet.include.path_info");
    }
    else {
      uri = req.getServletPath();
      pathInfo = req.getPathInfo();
    }

    if (uri == null) {
      uri = "";
    }
    if (pathInfo != null) {
      uri += pathInfo;
    }
    if (!uri.startsWith("/")) {
      uri = "/" + uri;
    }
    return uri;
  }

  /**
   * True for files and for directories, with or without the trailing "/", as the container gives a URL
   * for each. A container's listing can't tell: Jetty lists a missing path as an empty set.
   */
  public static boolean exists(ServletContext ctx, String path) {
    try {
      return ctx.getResource(path) != null;
    }
    catch (MalformedURLException e) {
      return false;
    }
  }

  /**
   * Encodes each segment of the path and keeps the "/" between them, e.g. "/a b/c" gives "/a%20b/c".
   * The result has no raw quote, '<' or '&', so it can go straight into an attribute value.
   */
  public static String encodeUrl(String path) {
    String[] segments = path.split("/", -1);
    StringBuffer sb = new StringBuffer();
    try {
      for (int i = 0; i < segments.length; i++) {
        if (i > 0) {
          sb.append('/');
        }
        // URLEncoder is meant for forms: it turns a space into '+', which in a path is a literal '+'.
        sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
      }
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return sb.toString();
  }

  /**
   * The parent of a directory path, with its trailing "/", e.g. "/ctx/a/b/" gives "/ctx/a/". The root
   * "/" is its own parent.
   */
  public static String getParentDirectory(String path) {
    String dir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    int i = dir.lastIndexOf('/');
    if (i < 0) {
      return "/";
    }
    return dir.substring(0, i + 1);
  }
}
