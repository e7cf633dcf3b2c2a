// Stand-in for WebLogic's weblogic.servlet.jsp.JspStub, the servlet stub of a JSP: the two stale checks
// that JspStubCBP patches. It extends ServletStubImpl, as the real one does, so that it gets the
// JrServletStub flag.
package weblogic.servlet.jsp;

import javax.servlet.Servlet;

import weblogic.servlet.internal.ServletStubImpl;
import weblogic.servlet.internal.WebAppServletContext;

public class JspStub extends ServletStubImpl {
  public JspStub(WebAppServletContext context, Servlet servlet) {
    super(context, servlet);
  }

  public boolean isServletStale() {
    return false;
  }

  public boolean isJSPClassStale(Class jspClass) {
    return false;
  }
}
