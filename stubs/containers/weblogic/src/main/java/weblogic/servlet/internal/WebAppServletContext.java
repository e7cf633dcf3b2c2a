// Stand-in for WebLogic 12c's weblogic.servlet.internal.WebAppServletContext, a web application's servlet
// context, with the members WebAppServletContextCBP looks up and its injected code uses (12c shape: no
// four-argument registerServlet, a war field; 10.3 and later: a libraryManager field), getRootTempDir for
// the JSP sync, getRealPath for the context's files, getWebAppModule and getConfigManager for the
// fileservlet_plugin branches, and the nested ServletInvocationAction. The deployed
// war is extracted under getRootTempDir()/war. It does not implement javax.servlet.ServletContext; the
// processors' superclass step makes it a RebelServletContext.
package weblogic.servlet.internal;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import weblogic.application.library.LibraryManager;
import weblogic.utils.classloaders.Source;

public class WebAppServletContext {
  private final File rootTempDir;
  private final War war;
  private final LibraryManager libraryManager;
  private final String classpath;
  private final WebAppConfigManager configManager = new WebAppConfigManager();
  private final WebAppModule webAppModule = new WebAppModule(configManager);

  public WebAppServletContext(File rootTempDir, War war, LibraryManager libraryManager, String classpath) {
    this.rootTempDir = rootTempDir;
    this.war = war;
    this.libraryManager = libraryManager;
    this.classpath = classpath;
  }

  /** The war's file at this path, or null. */
  public Source getResourceAsSource(String path, boolean useDefault) {
    final File f = new File(new File(rootTempDir, "war"), path);
    if (!f.exists()) {
      return null;
    }
    return new Source() {
      public URL getCodeSourceURL() {
        try {
          return f.toURI().toURL();
        }
        catch (MalformedURLException e) {
          return null;
        }
      }
    };
  }

  public boolean isResourceStale(String path) {
    return false;
  }

  public void registerDefaultServlet() {
  }

  public void destroy() {
  }

  public String getFullClasspath() {
    return classpath;
  }

  public File getRootTempDir() {
    return rootTempDir;
  }

  public ClassLoader getServletClassLoader() {
    return getClass().getClassLoader();
  }

  public WebAppModule getWebAppModule() {
    return webAppModule;
  }

  public WebAppConfigManager getConfigManager() {
    return configManager;
  }

  public String getRealPath(String path) {
    File f = new File(new File(rootTempDir, "war"), path);
    return f.exists() ? f.getPath() : null;
  }

  /** Runs one request through its servlet stub. */
  public static class ServletInvocationAction {
    public Object doIt(ServletStubImpl stub, ServletRequest req, ServletResponse rsp) throws Exception {
      stub.execute(req, rsp, null);
      return null;
    }
  }
}
