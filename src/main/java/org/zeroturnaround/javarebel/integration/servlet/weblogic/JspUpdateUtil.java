/*
 * Keeps WebLogic's JSP working copies under a context's temp directory in step with the files that
 * the context resolves through its real path. Request hooks pass in a request or a path, which is
 * mapped to a per-context cached MonitoredFile. When the integration reports the resource as
 * replaced, a newer or changed JSP or tag file is copied over its copy under rootTempDir/war, or
 * the copy is deleted when its source is gone. Each copy or delete sets a per-thread flag that
 * other hooks read with hasChanges and clear with resetChanges.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

public class JspUpdateUtil {
  private static final Logger log = LoggerFactory.getInstance().prefix("Weblogic-JSP");
  private static final ServletIntegration integration = ServletIntegrationFactory.getInstance();
  /**
   * Set to TRUE by copy and delete; null means this thread has seen no change since the last
   * resetChanges.
   */
  private static final ThreadLocal<Boolean> hasChanges = new ThreadLocal<Boolean>();
  /**
   * When true (the default), only a newer source time triggers a copy; when false, a different
   * length also does.
   */
  private static final boolean ONLY_USE_NEWER_JSP = ConfigurationFactory
      .getInstance()
      .getBoolean("rebel.weblogic.only_use_newer_jsp", true);

  static {
    // Touches the nested class so it is loaded while this class initializes rather than on first
    // use during a request.
    MonitoredFile.class.getName();
  }

  /**
   * Maps each context to its path-to-MonitoredFile cache; the WeakHashMap drops an entry once its
   * context is no longer strongly reachable. Reach it only through getMonitoredFilesCache, which
   * synchronizes on the class.
   */
  private static final Map<RebelServletContext, Map<String, MonitoredFile>> monitoredFilesPerContext = new WeakHashMap<RebelServletContext, Map<String, MonitoredFile>>();

  /**
   * The casts and any other failure are caught, logged and reported as no update (false).
   */
  public static boolean handleJspUpdate(Object ctx, File rootTempDir, Object req, Object resp) {
    try {
      String path = getUriFromRequest((RebelHttpServletRequest) req);
      return handleJspUpdateInternal((RebelServletContext) ctx, rootTempDir, path);
    } catch (Throwable e) {
      log.log("Update could not be handled");
      log.error(e);
      return false;
    }
  }

  /**
   * Include attributes win over the request's own path, Jakarta names before javax ones, so an
   * included page is checked rather than the one including it. For example, include servlet path
   * "/inc" with path info "/x.jsp" gives "/inc/x.jsp"; a plain request for "/a.jsp" with no path
   * info gives "/a.jsp".
   */
  private static String getUriFromRequest(RebelHttpServletRequest req) {
    String uri = (String) req.getAttribute("jakarta.servlet.include.servlet_path");

    if (uri != null) {
      String pathInfo = (String) req.getAttribute("jakarta.servlet.include.path_info");

      if (pathInfo != null) {
        uri += pathInfo;
      }

      return uri;
    }

    uri = (String) req.getAttribute("javax.servlet.include.servlet_path");

    if (uri != null) {
      String pathInfo = (String) req.getAttribute("javax.servlet.include.path_info");

      if (pathInfo != null) {
        uri += pathInfo;
      }

      return uri;
    }

    uri = req.getServletPath();

    String pathInfo = req.getPathInfo();

    if (pathInfo != null) {
      uri += pathInfo;
    }

    return uri;
  }

  public static boolean handleJspUpdate(Object ctx, File rootTempDir, String path) {
    try {
      return handleJspUpdateInternal((RebelServletContext) ctx, rootTempDir, path);
    } catch (Throwable e) {
      log.log("Update could not be handled");
      log.error(e);
      return false;
    }
  }

  /**
   * Mirrors one directory level from each rebel source into the directory named by path, where
   * relPath is path relative to root looked up inside each source directory. Subdirectories are
   * created in the target but not descended into. Sources are visited in order, so a later source
   * replaces a file only if it passes the same newer-or-size test against what an earlier one
   * copied. Any failure, such as a path URI that is not a file URI, is logged and ends the pass.
   */
  public static void handleJspUpdate(RebelServletContext sc, URI root, URI path) {
    try {
      RebelSource[] sources = ServletIntegrationFactory.getInstance().getRebelSources(sc);
      if (sources == null) {
        return;
      }

      String relPath = root.relativize(path).toString();
      File dest = new File(path);
      if (!dest.exists() && !dest.mkdirs()) {
        log.info("failed to create {}", dest);
      }

      for (int i = 0; i < sources.length; i++) {
        File sourceDir = sources[i].getFile();
        if (sourceDir.isDirectory()) {
          File dir = new File(sourceDir, relPath);
          String[] list = dir.list();
          if (list != null) {
            for (int j = 0; j < list.length; j++) {
              File f = new File(dir, list[j]);
              File t = new File(dest, list[j]);
              if (f.isDirectory()) {
                t.mkdirs();
              }
              else if (!t.exists() || f.lastModified() > t.lastModified() || (!ONLY_USE_NEWER_JSP && f.length() != t.length())) {
                copy(f, t, relPath);
              }
            }
          }
        }
      }

    } catch (Exception e) {
      log.error("Update could not be handled", e);
    }
  }

  /**
   * Returns true when the working copy was changed or a directory created, which the stub hook
   * records as a JSP update.
   */
  private static boolean handleJspUpdateInternal(RebelServletContext ctx, File rootTempDir, String path) {
    MonitoredFile monitored = findRebelFile(ctx, path);
    if (monitored == null) {
      return false;
    }
    // Runs before the replaced check so the stored time advances on every call; a change is
    // reported once and then consumed, even for resources that are not replaced.
    boolean isMonitoredModified = monitored.modified();

    if (!integration.isResourceReplaced(ctx, path)) {
      // Not replaced: nothing is copied, and the result only says whether the resolved file
      // changed since the last check.
      return isMonitoredModified;
    }

    File tempFile = findTempFile(rootTempDir, path);
    if (tempFile == null) {
      return false;
    }

    // A directory gets an empty counterpart in the temp tree; the result is true only on the call
    // that creates it.
    if (monitored.getFile().isDirectory()) {
      if (!tempFile.exists()) {
        return tempFile.mkdirs();
      }
      else {
        return false;
      }
    }

    //only process JSP/tag files to not interfere in other stuff
    if (!isJspOrTagFile(path)) {
      return false;
    }

    File file = monitored.getFile();

    if (!file.exists()) {
      // Source gone: the copy is removed and the change flag set, yet the method still returns
      // false.
      delete(tempFile, path);
    }
    else if (isMonitoredModified || (file.lastModified() > tempFile.lastModified() || (!ONLY_USE_NEWER_JSP && file.length() != tempFile.length()))) {
      log.trace("source: {}, target: {}, modified: {}, timestampNewer: {}, sizeIsDifferent: {}", file, tempFile, isMonitoredModified, file.lastModified() > tempFile.lastModified(), file.length() != tempFile.length());

      copy(file, tempFile, path);
      return true;
    }
    else {
      if (log.isTraceEnabled()) {
        log.trace("JSP file '" + path + "' is up to date.");
      }
    }

    return false;
  }

  private static boolean isJspOrTagFile(String path) {
    // Case-insensitive suffix test, so "/Pages/A.JSP" matches.
    path = path.toLowerCase();
    return path.endsWith(".jsp")
        || path.endsWith(".jspx")
        || path.endsWith(".jspi")
        || path.endsWith(".jspf")
        || path.endsWith(".tag")
        || path.endsWith(".tagx")
        || path.endsWith(".inc")
        || path.endsWith(".jsff")
        || path.endsWith(".jspinc");
  }

  private static File findTempFile(File rootTempDir, String path) {
    // Root "/tmp/app" with path "/pages/a.jsp" gives "/tmp/app/war/pages/a.jsp". Missing parent
    // directories are created first, and null means they could not be.
    File warTempDir = new File(rootTempDir, "war");
    File tempFile = new File(warTempDir, path);
    File parentDir = tempFile.getParentFile();

    if (!parentDir.exists()) {
      if (!parentDir.mkdirs()) {
        log.log("Could not create parent directory: " + parentDir);
        return null;
      }
    }
    return tempFile;
  }

  private static void delete(File tempFile, String path) {
    if (tempFile.exists()) {
      if (tempFile.delete()) {
        log.log("JSP file '" + path + "' deleted.");
      }
      else {
        log.log("Could not delete JSP file '" + path + "'.");
      }
      hasChanges.set(Boolean.TRUE);
    }
  }

  private static void copy(File from, File to, String path) {
    // Target time before copying; 0 when the target does not exist yet.
    long date = to.lastModified();

    try {
      FileUtil.copyFile(from, to);
    } catch (IOException e) {
      // A failed copy is no change: the target keeps its old time (0 when it is new), so the next
      // check copies again.
      to.setLastModified(date);
      log.error("JSP file '" + path + "' could not be copied", e);
      return;
    }

    // Only an existing target is moved: with an old time of 10000 and a source time of 12000 it
    // becomes 15000, so it always ends at least five seconds past its previous time. A new target
    // keeps the time the copy gave it.
    if (date != 0) {
      date = Math.max(from.lastModified(), date + 5000); // move the target's timestamp forward so the change is noticed
      to.setLastModified(date);
    }

    if (log.isEnabled()) {
      log.log("JSP file '" + path + "' updated by thread " + Thread.currentThread().getName());
    }

    hasChanges.set(Boolean.TRUE);
  }

  /**
   * Sees only copies and deletes made on this same thread since its last resetChanges.
   */
  public static boolean hasChanges() {
    Boolean b = hasChanges.get();
    return b != null && b.booleanValue();
  }

  public static void resetChanges() {
    hasChanges.set(null);
  }

  /**
   * One leading slash is dropped so "/a.jsp" and "a.jsp" share an entry. Only existing files are
   * cached, so a miss goes back to getRealPath on every call. Lookup and insert run under the
   * per-context map's lock.
   */
  private static MonitoredFile findRebelFile(RebelServletContext ctx, String path) {
    MonitoredFile result;

    Map<String, MonitoredFile> files = getMonitoredFilesCache(ctx);

    synchronized (files) {
      if (path != null && path.startsWith("/")) {
        path = path.substring(1);
      }

      result = files.get(path);

      // not cached yet: look the file up through the context's real path
      if (result == null) {
        final String realPath = ctx.getRealPath(path);
        if (realPath != null) {
          File resultFile = new File(realPath);
          if (resultFile.exists()) {
            result = new MonitoredFile(resultFile);
            files.put(path, result);
          }
        }
      }
    }

    return result;
  }

  private static synchronized Map<String, MonitoredFile> getMonitoredFilesCache(RebelServletContext ctx) {
    Map<String, MonitoredFile> resources = monitoredFilesPerContext.get(ctx);

    if (resources == null) {
      resources = new HashMap<String, MonitoredFile>();
      monitoredFilesPerContext.put(ctx, resources);
    }

    return resources;
  }

  /**
   * Holds a file's modification time so that changes can be detected between calls; the first
   * check compares against the time read in the constructor.
   */
  static class MonitoredFile {
    private final File file;
    private long lastModified;

    public MonitoredFile(File file) {
      this.file = file;
      lastModified = file.lastModified();
    }

    /**
     * Any difference counts, a time moving backwards included; storing the new time reports each
     * change once. Synchronized so two callers cannot both report the same change.
     */
    public synchronized boolean modified() {
      if (file.lastModified() != lastModified) {
        lastModified = file.lastModified();
        return true;
      }

      return false;
    }

    public File getFile() {
      return file;
    }

    @Override
    public String toString() {
      return file.toString();
    }
  }

  /**
   * Non-null means the JSP loader is switched off for this thread.
   */
  private static ThreadLocal<Boolean> loaderDisabled = new ThreadLocal<Boolean>();
  /**
   * Matches only loaders whose class is exactly weblogic.servlet.jsp.JspClassLoader, and only
   * while the current thread has called disableJspClassLoader.
   */
  private static final ClassLoaderFilter filter = new ClassLoaderFilter() {
    public boolean matches(ClassLoader cl) {
      if (!cl.getClass().getName().equals("weblogic.servlet.jsp.JspClassLoader"))
        return false;

      return loaderDisabled.get() != null;
    }
  };
  static {
    // Registered once, during class initialization, as an exclude filter of the global
    // configuration.
    ConfigurationFactory.getInstance().addExcludeFilter(filter);
  }

  /**
   * Pair this with enableJspClassLoader on the same thread, because the thread-local switch stays
   * set until then.
   */
  public static void disableJspClassLoader() {
    loaderDisabled.set(Boolean.TRUE);
  }

  public static void enableJspClassLoader() {
    loaderDisabled.set(null);
  }
}
