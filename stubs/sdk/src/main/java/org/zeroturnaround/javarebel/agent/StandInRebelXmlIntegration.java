// Stand-in for the agent's RebelXmlIntegration: workspace dirs given for a class-path entry (a directory or a
// jar, or a WAR root) by "classPathEntry|dir" entries of -Dservlet.stub.webroot.
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;

public class StandInRebelXmlIntegration implements RebelXmlIntegration {

  public RebelSource[] getRebelClassPathSources(URL url) {
    File entry = classPathEntry(url);
    List<RebelSource> result = entry == null ? new ArrayList<RebelSource>() : sourcesFor(entry);
    return result.toArray(new RebelSource[result.size()]);
  }

  public RebelSource[] getRebelWebSources(File warRoot) {
    if (warRoot == null) {
      return null;
    }
    List<RebelSource> result = sourcesFor(warRoot);
    return result.isEmpty() ? null : result.toArray(new RebelSource[result.size()]);
  }

  private static List<RebelSource> sourcesFor(File entry) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    String key = canonical(entry);
    for (String e : WebRoot.entries()) {
      int bar = e.indexOf('|');
      if (bar > 0 && key.equals(canonical(new File(e.substring(0, bar))))) {
        result.add(new DirRebelSource(WebRoot.dir("/", new File(e.substring(bar + 1)))));
      }
    }
    return result;
  }

  /** The directory or jar file that a file: or jar: URL points into; null for other URLs. */
  private static File classPathEntry(URL url) {
    if (url == null) {
      return null;
    }
    if ("file".equals(url.getProtocol())) {
      return WebRoot.toFile(url);
    }
    if ("jar".equals(url.getProtocol())) {
      String s = url.toString();
      int sep = s.indexOf("!/");
      try {
        URL jar = new URL(sep < 0 ? s.substring(4) : s.substring(4, sep));
        return "file".equals(jar.getProtocol()) ? WebRoot.toFile(jar) : null;
      }
      catch (MalformedURLException e) {
        return null;
      }
    }
    return null;
  }

  private static String canonical(File f) {
    try {
      return f.getCanonicalPath();
    }
    catch (IOException e) {
      return f.getAbsolutePath();
    }
  }
}
