// Stand-in for the agent SDK's ResourceUtil: Resource and URL helpers used in generated class-loader code.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.FileResource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.URLResource;

public class ResourceUtil {

  /** The URL's stream, or null when it is null or cannot be opened. */
  public static InputStream asInputStream(URL url) {
    if (url == null) {
      return null;
    }
    try {
      return url.openStream();
    }
    catch (IOException e) {
      return null;
    }
  }

  /** A Resource for the URL (a FileResource for file: URLs), or null for null. */
  public static Resource asResource(URL url) {
    if (url == null) {
      return null;
    }
    return "file".equals(url.getProtocol()) ? new FileResource(url) : new URLResource(url);
  }

  /**
   * The class file of a class (dotted name) as the loader holds it: its own getLocalResource when it is a
   * ClassResourceSource that has one, else its getResource.
   */
  public static Resource getClassResource(ClassLoader cl, String className) {
    String path = className.replace('.', '/') + ".class";
    if (cl instanceof ClassResourceSource) {
      try {
        return ((ClassResourceSource) cl).getLocalResource(path);
      }
      catch (AbstractMethodError e) {
        // made a ClassResourceSource without getLocalResource (WebLogic's JSP and tag-file loaders)
      }
    }
    return asResource(cl == null ? ClassLoader.getSystemResource(path) : cl.getResource(path));
  }

  /** An array of the one resource, or an empty array for null. */
  public static Resource[] asArray(Resource r) {
    return r == null ? new Resource[0] : new Resource[] { r };
  }

  /** The URL of an entry of a directory or jar: file:/dir/entry or jar:file:/x.jar!/entry. */
  public static URL makeURL(File dirOrJar, String entry) throws MalformedURLException {
    String e = entry.startsWith("/") ? entry.substring(1) : entry;
    if (dirOrJar.isDirectory()) {
      return new File(dirOrJar, e).toURI().toURL();
    }
    return new URL("jar:" + dirOrJar.toURI().toURL() + "!/" + e);
  }

  /** The URLs' paths as a class path (File.pathSeparator between them). */
  public static String toClassPath(URL[] urls) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; urls != null && i < urls.length; i++) {
      String p = "file".equals(urls[i].getProtocol()) ? fileOf(urls[i]).getPath() : urls[i].toString();
      if (sb.length() > 0) {
        sb.append(File.pathSeparator);
      }
      sb.append(p);
    }
    return sb.toString();
  }

  /** Joins two class paths, leaving out an empty one. */
  public static String concatClassPath(String a, String b) {
    if (a == null || a.length() == 0) {
      return b;
    }
    if (b == null || b.length() == 0) {
      return a;
    }
    return a + File.pathSeparator + b;
  }

  private static File fileOf(URL url) {
    try {
      return new File(url.toURI());
    }
    catch (Exception e) {
      return new File(url.getPath());
    }
  }
}
