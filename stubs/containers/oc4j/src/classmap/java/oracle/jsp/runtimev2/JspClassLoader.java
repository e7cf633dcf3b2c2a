// Stand-in for the JspClassLoader of OC4J versions after 9, which keeps its loaded JSP classes in
// classMap: the field that selects OC4JJspClassLoaderCBP's classMap branch and reinstantiate.
package oracle.jsp.runtimev2;

import java.util.HashMap;
import java.util.Map;

public class JspClassLoader extends ClassLoader {
  public Map classMap = new HashMap();

  public JspClassLoader(ClassLoader parent) { super(parent); }

  /** A fresh loader for the recompiled JSPs. */
  public ClassLoader reinstantiate() { return new JspClassLoader(getParent()); }
}
