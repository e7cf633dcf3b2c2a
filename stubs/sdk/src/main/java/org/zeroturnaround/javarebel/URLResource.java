// Stand-in for the agent SDK's URLResource: a Resource at a URL.
package org.zeroturnaround.javarebel;

import java.net.URL;

public class URLResource implements Resource {
  private final URL url;

  public URLResource(URL url) {
    if (url == null) {
      throw new IllegalArgumentException("url is null");
    }
    this.url = url;
  }

  public String toString() {
    return url.toString();
  }
}
