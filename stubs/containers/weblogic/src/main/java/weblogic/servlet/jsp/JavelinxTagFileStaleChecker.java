// Stand-in for WebLogic's weblogic.servlet.jsp.JavelinxTagFileStaleChecker: isClassStale, which
// JavelinxTagFileStaleCheckerCBP wraps.
package weblogic.servlet.jsp;

public class JavelinxTagFileStaleChecker {
  public boolean isClassStale(String className) {
    return false;
  }
}
