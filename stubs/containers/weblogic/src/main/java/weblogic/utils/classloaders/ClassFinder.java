// Stand-in for WebLogic's weblogic.utils.classloaders.ClassFinder: getSources, which
// WebAppServletContextCBP's injected code calls for /META-INF/resources.
package weblogic.utils.classloaders;

import java.util.Enumeration;

public interface ClassFinder {
  Enumeration getSources(String name);
}
