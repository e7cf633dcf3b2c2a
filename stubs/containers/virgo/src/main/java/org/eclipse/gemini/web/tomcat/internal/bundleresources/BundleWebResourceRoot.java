// Stand-in for Gemini Web's org.eclipse.gemini.web.tomcat.internal.bundleresources.BundleWebResourceRoot, the
// Tomcat resource root of a web bundle: only the members BundleWebResourceRootCBP uses, over Tomcat's StandardRoot.
package org.eclipse.gemini.web.tomcat.internal.bundleresources;

import java.net.URL;

import org.apache.catalina.Context;
import org.apache.catalina.webresources.StandardRoot;

public class BundleWebResourceRoot extends StandardRoot {

  public BundleWebResourceRoot(Context context) {
    super(context);
  }

  @Override
  public void createWebResourceSet(ResourceSetType type, String webAppMount, URL url, String internalPath) {
    super.createWebResourceSet(type, webAppMount, url, internalPath);
  }
}
