// Stand-in for the agent's ServletIntegration: keeps the registered servlet contexts (weakly) and answers
// resource questions from the web roots of -Dservlet.stub.webroot plus the roots added per context.
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class StandInServletIntegration implements ServletIntegration {
  private static final Logger log = LoggerFactory.getLogger("ServletIntegration");

  private final WeakIdentityMap<RebelServletContext, Boolean> contexts = new WeakIdentityMap<RebelServletContext, Boolean>();
  private final WeakIdentityMap<RebelServletContext, List<WebRoot>> additional = new WeakIdentityMap<RebelServletContext, List<WebRoot>>();

  public void registerServletContext(RebelServletContext context) {
    if (context == null) {
      return;
    }
    contexts.put(context, Boolean.TRUE);
    if (log.isEnabled()) {
      log.log("Registered servlet context " + MiscUtil.identityToString(context) + " with roots " + roots(context));
    }
  }

  public void unregisterServletContext(RebelServletContext context) {
    if (context == null) {
      return;
    }
    contexts.remove(context);
    additional.remove(context);
    if (log.isEnabled()) {
      log.log("Unregistered servlet context " + MiscUtil.identityToString(context));
    }
  }

  /** The contexts registered and not yet unregistered or collected. */
  public List<RebelServletContext> getRegisteredContexts() {
    return contexts.keys();
  }

  public void registerAdditionalWebResources(RebelServletContext context, URL url) {
    if (context == null || url == null) {
      return;
    }
    addRoot(context, WebRoot.forURL(url), url);
  }

  public void registerAdditionalWebResources(RebelServletContext context, File file) {
    if (context == null || file == null) {
      return;
    }
    addRoot(context, WebRoot.forFile(file), file);
  }

  private void addRoot(RebelServletContext context, WebRoot root, Object from) {
    if (root == null) {
      log.log("Ignored web resources " + from + ": not a directory, jar or jar URL");
      return;
    }
    synchronized (additional) {
      List<WebRoot> list = additional.get(context);
      if (list == null) {
        list = new ArrayList<WebRoot>();
        additional.put(context, list);
      }
      if (!list.contains(root)) {
        list.add(root);
      }
    }
    if (log.isEnabled()) {
      log.log("Additional web root " + root + " for " + MiscUtil.identityToString(context));
    }
  }

  /** The roots of a context: the property's roots if it is registered, then the ones added for it. */
  List<WebRoot> roots(RebelServletContext context) {
    List<WebRoot> result = new ArrayList<WebRoot>();
    if (context == null) {
      return result;
    }
    if (contexts.containsKey(context)) {
      result.addAll(WebRoot.fromProperty());
    }
    synchronized (additional) {
      List<WebRoot> list = additional.get(context);
      if (list != null) {
        result.addAll(list);
      }
    }
    return result;
  }

  private List<WebRoot> covering(RebelServletContext context, String normalizedPath) {
    List<WebRoot> result = new ArrayList<WebRoot>();
    if (normalizedPath == null) {
      return result;
    }
    for (WebRoot r : roots(context)) {
      if (r.covers(normalizedPath)) {
        result.add(r);
      }
    }
    return result;
  }

  public boolean isResourceReplaced(RebelServletContext context, String path) {
    return !covering(context, WebRoot.normalizePath(path)).isEmpty();
  }

  public boolean hasReplacedResources(RebelServletContext context) {
    return !roots(context).isEmpty();
  }

  public URL getResource(RebelServletContext context, String path) {
    String p = WebRoot.normalizePath(path);
    for (WebRoot r : covering(context, p)) {
      URL u = r.find(p);
      if (u != null) {
        return u;
      }
    }
    return null;
  }

  public InputStream getResourceAsStream(RebelServletContext context, String path) {
    URL u = getResource(context, path);
    if (u == null) {
      return null;
    }
    try {
      return u.openStream();
    }
    catch (IOException e) {
      return null;
    }
  }

  public Set getResourcePaths(RebelServletContext context, String path) {
    String p = WebRoot.normalizePath(path);
    if (p == null) {
      return null;
    }
    String folder = p.endsWith("/") ? p : p + "/";
    Set<String> result = null;
    for (WebRoot r : covering(context, folder)) {
      Set<String> names = r.list(folder);
      if (names != null) {
        if (result == null) {
          result = new TreeSet<String>();
        }
        for (String n : names) {
          result.add(folder + n);
        }
      }
    }
    return result;
  }

  public String getRealPath(RebelServletContext context, String path) {
    String p = WebRoot.normalizePath(path);
    for (WebRoot r : covering(context, p)) {
      File f = r.file(p);
      if (f != null && f.exists()) {
        return f.getAbsolutePath();
      }
    }
    return null;
  }

  /** The resource if it exists in one of the context's roots, else null (the container's own answer stands). */
  public URL getTransparentResource(RebelServletContext context, String path) {
    return getResource(context, path);
  }

  /** The real path if the file exists in one of the context's roots, else null. */
  public String getTransparentRealPath(RebelServletContext context, String path) {
    return getRealPath(context, path);
  }

  public RebelSource[] getRebelSources(RebelServletContext context) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (WebRoot r : roots(context)) {
      if (r.isDirectory()) {
        result.add(new DirRebelSource(r));
      }
    }
    return result.toArray(new RebelSource[result.size()]);
  }
}
