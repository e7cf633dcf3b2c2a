// Stand-in for WebLogic's weblogic.application.library.Library: getLocation, which
// WebAppServletContextCBP's injected code calls for referenced library WARs.
package weblogic.application.library;

import java.io.File;

public interface Library {
  File getLocation();
}
