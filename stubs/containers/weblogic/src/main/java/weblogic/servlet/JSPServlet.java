// Stand-in for WebLogic's weblogic.servlet.JSPServlet, the servlet that serves JSPs: the HTTP service
// overload that JSPServletCBP patches and the getServletContext its injected code calls (declared here
// returning the WebAppServletContext; the real one inherits it from GenericServlet).
package weblogic.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.servlet.internal.WebAppServletContext;

public class JSPServlet {
  private final WebAppServletContext context;

  public JSPServlet(WebAppServletContext context) {
    this.context = context;
  }

  public WebAppServletContext getServletContext() {
    return context;
  }

  public void service(HttpServletRequest req, HttpServletResponse rsp) {
  }
}
