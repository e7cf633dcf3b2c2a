// Stand-in for WebLogic's weblogic.servlet.internal.ServletStubImpl, which runs one servlet: the context
// field and the execute(..., FilterChainImpl) overload that ServletStubImplCBP patches, getContext for
// ServletInvocationAction.doIt, and the className, initParams and setInitParameter that its
// fileservlet_plugin branch reads.
package weblogic.servlet.internal;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletStubImpl {
  protected final WebAppServletContext context;
  private final Servlet servlet;
  protected String className;
  protected Map initParams;

  public ServletStubImpl(WebAppServletContext context, Servlet servlet) {
    this.context = context;
    this.servlet = servlet;
  }

  /** The stub of the servlet of this class, configured with these init parameters. */
  public ServletStubImpl(WebAppServletContext context, String className, Map initParams) {
    this.context = context;
    this.servlet = null;
    this.className = className;
    this.initParams = initParams;
  }

  public void setInitParameter(String name, String value) {
    initParams.put(name, value);
  }

  public WebAppServletContext getContext() {
    return context;
  }

  public void execute(ServletRequest req, ServletResponse rsp, FilterChainImpl chain) throws ServletException, IOException {
    servlet.service(req, rsp);
  }
}
