// Stand-in for the OC4J 9 JspClassLoader, which loads the compiled JSPs of a web application from its
// repository folders: the declared loadClass that selects OC4JJspClassLoaderCBP's OC4J 9 branch, the
// repository, makeURL and reinstantiate its code uses.
package oracle.jsp.runtimev2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class JspClassLoader extends ClassLoader {
  public Vector repository = new Vector();

  public JspClassLoader(ClassLoader parent) { super(parent); }

  public Class loadClass(String name) throws ClassNotFoundException { return getParent().loadClass(name); }
  public URL makeURL(File file) throws MalformedURLException { return file.toURI().toURL(); }

  /** A fresh loader for the recompiled JSPs. */
  public ClassLoader reinstantiate() { return new JspClassLoader(getParent()); }
}
