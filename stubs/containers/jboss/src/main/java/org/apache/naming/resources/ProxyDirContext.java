// Stand-in for JBoss Web's org.apache.naming.resources.ProxyDirContext, the resources of a context: only
// addOverlay, which JBossContextConfig calls and Tomcat's ProxyDirContext lacks. Loaded ahead of Tomcat's.
package org.apache.naming.resources;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class ProxyDirContext extends InitialDirContext {

  public ProxyDirContext() throws NamingException {
    super(true);
  }

  public void addOverlay(DirContext overlay) {
  }
}
