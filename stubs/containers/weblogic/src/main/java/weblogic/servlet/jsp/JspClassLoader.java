// Stand-in for WebLogic's weblogic.servlet.jsp.JspClassLoader, the loader of one compiled JSP (class cname
// and its inner classes): what WeblogicJspClassLoaderCBP patches (constructor, findClass) and the cname and
// innerClassPrefix fields its added getClassResource reads.
package weblogic.servlet.jsp;

import java.net.URL;
import java.net.URLClassLoader;

public class JspClassLoader extends URLClassLoader {
  private final String cname;
  private final String innerClassPrefix;

  public JspClassLoader(URL[] classes, ClassLoader parent, String cname) {
    super(classes, parent);
    this.cname = cname;
    this.innerClassPrefix = cname + "$";
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    return super.findClass(name);
  }
}
