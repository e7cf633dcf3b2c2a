// Stand-in for WebLogic 12c's weblogic.servlet.internal.WebFragmentLoader, the element type of
// War.getWebFragments(): the resourceUrl field (the fragment's META-INF/web-fragment.xml) that
// WebFragmentLoaderCBP exposes.
package weblogic.servlet.internal;

import java.net.URL;

public class WebFragmentLoader {
  private final URL resourceUrl;

  public WebFragmentLoader(URL resourceUrl) {
    this.resourceUrl = resourceUrl;
  }
}
