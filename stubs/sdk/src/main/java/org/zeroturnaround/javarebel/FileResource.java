// Stand-in for the agent SDK's FileResource: a Resource that is a file (given by its file: URL).
package org.zeroturnaround.javarebel;

import java.net.URL;

public class FileResource extends URLResource {
  public FileResource(URL url) {
    super(url);
  }
}
