// Stand-in for a WebLogic weblogic.servlet.internal.WebAppServletContext from before 10.3 (in
// weblogic-1.0-variant.jar): the four-argument registerServlet, no war or libraryManager field, and a
// ServletInvocationAction that is an inner class running through run() with req and rsp fields.
package weblogic.servlet.internal;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import weblogic.utils.classloaders.Source;

public class WebAppServletContext {
  private final File rootTempDir;

  public WebAppServletContext(File rootTempDir) {
    this.rootTempDir = rootTempDir;
  }

  public Source getResourceAsSource(String path, boolean useDefault) {
    return null;
  }

  public boolean isResourceStale(String path) {
    return false;
  }

  public void registerServlet(String name, String path, String className, Map initParams) {
  }

  public void registerDefaultServlet() {
  }

  public void destroy() {
  }

  public String getFullClasspath() {
    return "";
  }

  public File getRootTempDir() {
    return rootTempDir;
  }

  public ClassLoader getServletClassLoader() {
    return getClass().getClassLoader();
  }

  public String getRealPath(String path) {
    return null;
  }

  public class ServletInvocationAction {
    private final ServletRequest req;
    private final ServletResponse rsp;

    public ServletInvocationAction(ServletRequest req, ServletResponse rsp) {
      this.req = req;
      this.rsp = rsp;
    }

    /** Returns the context, so the outer instance stays referenced (this$0). */
    public Object run() {
      return WebAppServletContext.this;
    }
  }
}
