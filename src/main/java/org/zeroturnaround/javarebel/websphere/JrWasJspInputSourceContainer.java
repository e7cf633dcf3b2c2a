package org.zeroturnaround.javarebel.websphere;

import java.net.URL;

/**
 * JspInputSourceContainerImplCBP adds this to WebSphere's JspInputSourceContainerImpl.
 */
public interface JrWasJspInputSourceContainer {
  /**
   * The container entry's own URL, before any replacement.
   */
  public URL getOriginalURL();
}
