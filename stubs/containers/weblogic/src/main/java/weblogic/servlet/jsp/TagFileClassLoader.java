// Stand-in for WebLogic's weblogic.servlet.jsp.TagFileClassLoader, the loader of compiled tag files: what
// WeblogicTagFileClassLoaderCBP patches (constructor, findClass) and the isTagFileClass its added
// getClassResource calls.
package weblogic.servlet.jsp;

import java.net.URL;
import java.net.URLClassLoader;

public class TagFileClassLoader extends URLClassLoader {
  public TagFileClassLoader(URL[] classes, ClassLoader parent) {
    super(classes, parent);
  }

  public boolean isTagFileClass(String name) {
    return name.startsWith("jsp_servlet._tags.");
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    return super.findClass(name);
  }
}
