// Stand-in agent helper: one web root (a directory or a folder inside a jar) mapped at a path prefix, and the
// parsing of -Dservlet.stub.webroot.
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class WebRoot {
  /**
   * A File.pathSeparator-separated list. Entries: "dir" (mapped to "/"), "/prefix=dir" (mapped to /prefix),
   * "classPathEntry|dir" (a workspace dir for a class-path directory or jar, see StandInRebelXmlIntegration).
   */
  public static final String PROPERTY = "servlet.stub.webroot";

  /** The folder a bare jar root stands for: the servlet 3 resource folder. */
  static final String JAR_RESOURCES = "META-INF/resources/";

  final String prefix;   // "/" or "/a/b" (no trailing slash)
  final File dir;        // set for a directory root
  final File jar;        // set for a jar root
  final String jarBase;  // folder inside the jar, ending with "/"

  private WebRoot(String prefix, File dir, File jar, String jarBase) {
    this.prefix = prefix;
    this.dir = dir;
    this.jar = jar;
    this.jarBase = jarBase;
  }

  static WebRoot dir(String prefix, File dir) {
    return new WebRoot(normalizePrefix(prefix), dir.getAbsoluteFile(), null, null);
  }

  static WebRoot jar(File jar, String base) {
    String b = base == null ? "" : base;
    while (b.startsWith("/")) {
      b = b.substring(1);
    }
    if (b.length() == 0) {
      b = JAR_RESOURCES;
    }
    else if (!b.endsWith("/")) {
      b = b + "/";
    }
    return new WebRoot("/", null, jar.getAbsoluteFile(), b);
  }

  /** A root for a file: a directory, or a jar (its META-INF/resources); null for anything else. */
  static WebRoot forFile(File f) {
    if (f.isDirectory()) {
      return dir("/", f);
    }
    if (f.isFile()) {
      return jar(f, "");
    }
    return null;
  }

  /**
   * A root for a URL: file: or JBoss's vfs: (read as the file at its path; directory or jar) or
   * jar:file:...!/folder/; null for other kinds.
   */
  static WebRoot forURL(URL url) {
    if ("file".equals(url.getProtocol()) || "vfs".equals(url.getProtocol())) {
      return forFile(toFile(url));
    }
    if ("jar".equals(url.getProtocol())) {
      String s = url.toString();
      int sep = s.indexOf("!/");
      if (sep < 0) {
        return null;
      }
      try {
        URL jarUrl = new URL(s.substring("jar:".length(), sep));
        if (!"file".equals(jarUrl.getProtocol())) {
          return null;
        }
        File jarFile = toFile(jarUrl);
        return jarFile.isFile() ? jar(jarFile, s.substring(sep + 2)) : null;
      }
      catch (MalformedURLException e) {
        return null;
      }
    }
    return null;
  }

  static File toFile(URL url) {
    try {
      return new File(url.toURI());
    }
    catch (Exception e) {
      return new File(url.getPath());
    }
  }

  /** The web roots of the system property (the "classPathEntry|dir" entries are left out). */
  static List<WebRoot> fromProperty() {
    List<WebRoot> result = new ArrayList<WebRoot>();
    for (String entry : entries()) {
      if (entry.indexOf('|') >= 0) {
        continue;
      }
      int eq = entry.indexOf('=');
      if (eq > 0 && entry.startsWith("/")) {
        result.add(dir(entry.substring(0, eq), new File(entry.substring(eq + 1))));
      }
      else {
        result.add(dir("/", new File(entry)));
      }
    }
    return result;
  }

  /** The raw entries of the system property. */
  static List<String> entries() {
    String v = System.getProperty(PROPERTY);
    if (v == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<String>();
    for (String s : v.split(java.util.regex.Pattern.quote(File.pathSeparator))) {
      if (s.trim().length() > 0) {
        result.add(s.trim());
      }
    }
    return result;
  }

  static String normalizePrefix(String p) {
    String s = normalizePath(p);
    if (s == null) {
      throw new IllegalArgumentException("Bad web root prefix: " + p);
    }
    while (s.length() > 1 && s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  /** Adds a leading "/", folds "//" and "."; null for null or a path with "..". */
  static String normalizePath(String path) {
    if (path == null) {
      return null;
    }
    String p = path.replace('\\', '/');
    StringBuilder sb = new StringBuilder();
    for (String seg : p.split("/")) {
      if (seg.length() == 0 || ".".equals(seg)) {
        continue;
      }
      if ("..".equals(seg)) {
        return null;
      }
      sb.append('/').append(seg);
    }
    if (sb.length() == 0 || p.endsWith("/")) {
      sb.append('/');
    }
    return sb.toString();
  }

  boolean isDirectory() {
    return dir != null;
  }

  /** Whether this root serves the (normalized) path. */
  boolean covers(String path) {
    if ("/".equals(prefix)) {
      return true;
    }
    return path.equals(prefix) || path.equals(prefix + "/") || path.startsWith(prefix + "/");
  }

  /** The path below the prefix, without a leading "/". */
  String relative(String path) {
    String rel = "/".equals(prefix) ? path : path.substring(prefix.length());
    while (rel.startsWith("/")) {
      rel = rel.substring(1);
    }
    return rel;
  }

  /** The file of a covered path in a directory root, or null (also null for jar roots). */
  File file(String path) {
    if (dir == null) {
      return null;
    }
    String rel = relative(path);
    return rel.length() == 0 ? dir : new File(dir, rel);
  }

  /** The URL of an existing resource at the covered path, or null. */
  URL find(String path) {
    try {
      if (dir != null) {
        File f = file(path);
        return f.exists() ? f.toURI().toURL() : null;
      }
      String entry = jarBase + relative(path);
      JarFile jf = new JarFile(jar);
      try {
        if (!hasEntry(jf, entry)) {
          return null;
        }
      }
      finally {
        jf.close();
      }
      return new URL("jar:" + jar.toURI().toURL() + "!/" + entry);
    }
    catch (IOException e) {
      return null;
    }
  }

  private static boolean hasEntry(JarFile jf, String entry) {
    String e = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
    if (jf.getEntry(e) != null || jf.getEntry(e + "/") != null) {
      return true;
    }
    // folders without an entry of their own
    for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
      if (en.nextElement().getName().startsWith(e + "/")) {
        return true;
      }
    }
    return false;
  }

  /**
   * The names directly under a covered folder path (folders end with "/"), or null when the folder is
   * not there.
   */
  Set<String> list(String folderPath) {
    Set<String> names = new TreeSet<String>();
    if (dir != null) {
      File f = file(folderPath);
      File[] children = f.listFiles();
      if (children == null) {
        return null;
      }
      for (File c : children) {
        names.add(c.getName() + (c.isDirectory() ? "/" : ""));
      }
      return names;
    }
    String base = jarBase + relative(folderPath);
    if (base.length() > 0 && !base.endsWith("/")) {
      base = base + "/";
    }
    boolean found = false;
    try {
      JarFile jf = new JarFile(jar);
      try {
        for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
          String name = en.nextElement().getName();
          if (!name.startsWith(base)) {
            continue;
          }
          found = true;
          String rest = name.substring(base.length());
          if (rest.length() == 0) {
            continue;
          }
          int slash = rest.indexOf('/');
          names.add(slash < 0 ? rest : rest.substring(0, slash + 1));
        }
      }
      finally {
        jf.close();
      }
    }
    catch (IOException e) {
      return null;
    }
    return found ? names : null;
  }

  public boolean equals(Object o) {
    return o instanceof WebRoot && toString().equals(o.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }

  public String toString() {
    return dir != null ? prefix + "=" + dir : prefix + "=" + jar + "!/" + jarBase;
  }
}
