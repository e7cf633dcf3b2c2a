// Stand-in for Gemini Web's org.eclipse.gemini.web.tomcat.internal.TomcatServletContainer, which starts and
// stops web applications in Tomcat: only the members VirgoTomcatServletContainerCBP uses.
package org.eclipse.gemini.web.tomcat.internal;

import org.eclipse.gemini.web.core.spi.WebApplicationHandle;

public class TomcatServletContainer {

  public void startWebApplication(WebApplicationHandle handle) {
  }

  public void stopWebApplication(WebApplicationHandle handle) {
  }
}
