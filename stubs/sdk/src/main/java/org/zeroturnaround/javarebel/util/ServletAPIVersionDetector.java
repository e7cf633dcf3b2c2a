// Stand-in for the agent SDK's ServletAPIVersionDetector: works out the servlet API version from its
// ServletException class: the package's specification version, or else which API classes exist.
package org.zeroturnaround.javarebel.util;

public class ServletAPIVersionDetector {
  /** Class resource (relative to the API's root package) and the version that added it, newest first. */
  private static final String[][] MARKERS = {
    { "ServletConnection", "6.0" },
    { "http/HttpServletMapping", "4.0" },
    { "ReadListener", "3.1" },
    { "AsyncContext", "3.0" },
    { "ServletRequestListener", "2.4" },
    { "Filter", "2.3" },
    { "RequestDispatcher", "2.1" },
  };

  private final String version;

  public ServletAPIVersionDetector(Class<? extends Throwable> servletExceptionClass) {
    this.version = detect(servletExceptionClass);
  }

  private static String detect(Class<?> c) {
    Package p = c.getPackage();
    if (p != null && p.getSpecificationVersion() != null) {
      return p.getSpecificationVersion();
    }
    // Resources only: loading API classes here could load the class being patched.
    String root = c.getName().substring(0, c.getName().lastIndexOf('.') + 1).replace('.', '/');
    ClassLoader cl = c.getClassLoader();
    for (int i = 0; i < MARKERS.length; i++) {
      String res = root + MARKERS[i][0] + ".class";
      if ((cl == null ? ClassLoader.getSystemResource(res) : cl.getResource(res)) != null) {
        String v = MARKERS[i][1];
        // jakarta.servlet started at 5.0, with the 4.0 classes
        return root.startsWith("jakarta/") && "4.0".equals(v) ? "5.0" : v;
      }
    }
    return "unknown";
  }

  String version() {
    return version;
  }
}
