// Stand-in for traditional WebSphere's com.ibm.ws.webcontainer.webapp.WebGroupImpl (absent from Open Liberty):
// only what WebGroupImplCBP looks up, addWebApplication calling processException with the failure.
package com.ibm.ws.webcontainer.webapp;

public class WebGroupImpl {
  public void addWebApplication(Object config) {
    try {
      if (config == null) {
        throw new IllegalArgumentException("no web application");
      }
    }
    catch (RuntimeException e) {
      processException(e);
    }
  }

  public Object processException(Throwable th) {
    return th;
  }
}
