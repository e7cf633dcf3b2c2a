// Stand-in for WebLogic's weblogic.utils.classloaders.Source: getCodeSourceURL, which
// WebAppServletContextCBP's injected code calls.
package weblogic.utils.classloaders;

import java.net.URL;

public interface Source {
  URL getCodeSourceURL();
}
