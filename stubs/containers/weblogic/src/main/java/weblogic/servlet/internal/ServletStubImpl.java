// Stand-in for WebLogic's weblogic.servlet.internal.ServletStubImpl, which runs one servlet: the context
// field and the execute(..., FilterChainImpl) overload that ServletStubImplCBP patches, and getContext for
// ServletInvocationAction.doIt.
package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletStubImpl {
  protected final WebAppServletContext context;
  private final Servlet servlet;

  public ServletStubImpl(WebAppServletContext context, Servlet servlet) {
    this.context = context;
    this.servlet = servlet;
  }

  public WebAppServletContext getContext() {
    return context;
  }

  public void execute(ServletRequest req, ServletResponse rsp, FilterChainImpl chain) throws ServletException, IOException {
    servlet.service(req, rsp);
  }
}
