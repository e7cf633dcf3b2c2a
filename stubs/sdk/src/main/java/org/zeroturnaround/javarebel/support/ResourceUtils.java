// Stand-in for the agent SDK's support.ResourceUtils: URL kind checks and conversions.
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceUtils {

  /** jar:, zip:, wsjar: (WebSphere) and vfszip: (JBoss) URLs point into an archive. */
  public static boolean isJarURL(URL url) {
    if (url == null) {
      return false;
    }
    String p = url.getProtocol();
    return "jar".equals(p) || "zip".equals(p) || "wsjar".equals(p) || "vfszip".equals(p);
  }

  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  /** For jar:file:/x.jar!/entry the URL file:/x.jar; other URLs are returned as they are. */
  public static URL extractJarFileURL(URL url) {
    if (url == null || !isJarURL(url)) {
      return url;
    }
    String s = url.getFile();
    int sep = s.indexOf("!/");
    if (sep >= 0) {
      s = s.substring(0, sep);
    }
    try {
      return new URL(s);
    }
    catch (MalformedURLException e) {
      try {
        return new File(s).toURI().toURL();
      }
      catch (MalformedURLException e2) {
        return url;
      }
    }
  }

  /** The file of a file: URL, or the archive file of a jar URL; null for other URLs. */
  public static File getFile(URL url) {
    if (url == null) {
      return null;
    }
    URL u = isJarURL(url) ? extractJarFileURL(url) : url;
    if (!isFileURL(u)) {
      return null;
    }
    try {
      return new File(u.toURI());
    }
    catch (Exception e) {
      return new File(u.getPath());
    }
  }
}
