// Stand-in for WebLogic's weblogic.utils.io.FilenameEncoder: cleanClasspath, which
// WebAppServletContextCBP's getFullClasspath calls (the stand-in leaves the class path as it is).
package weblogic.utils.io;

public class FilenameEncoder {
  public static String cleanClasspath(String classpath) {
    return classpath;
  }
}
