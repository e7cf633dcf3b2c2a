package org.zeroturnaround.javarebel.integration.websphere;

import java.io.InputStream;

/**
 * WasJspUtil adds this to its proxies of container entries that point at replaced files.
 */
public interface JrResourceEntry {
  /**
   * A stream of the replaced file, or null when it is no longer a file.
   */
  public InputStream getInputStream();
}
