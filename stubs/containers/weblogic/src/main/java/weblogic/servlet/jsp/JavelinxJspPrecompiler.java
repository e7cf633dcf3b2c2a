// Stand-in for WebLogic's weblogic.servlet.jsp.JavelinxJspPrecompiler: makeLoader, which
// JavelinxJspPrecompilerCBP wraps.
package weblogic.servlet.jsp;

public class JavelinxJspPrecompiler {
  public ClassLoader makeLoader() {
    return getClass().getClassLoader();
  }
}
