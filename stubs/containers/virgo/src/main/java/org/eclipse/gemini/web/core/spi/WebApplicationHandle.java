// Stand-in for Gemini Web's org.eclipse.gemini.web.core.spi.WebApplicationHandle, the handle of a web
// application that the servlet container starts: only the member VirgoTomcatServletContainerCBP uses.
package org.eclipse.gemini.web.core.spi;

import javax.servlet.ServletContext;

public interface WebApplicationHandle {

  ServletContext getServletContext();
}
