package org.zeroturnaround.javarebel.websphere;

import java.net.URL;

/**
 * JspInputSourceImplCBP adds this to WebSphere's JspInputSourceImpl.
 */
public interface JrWasJspInputSource {
  /**
   * The replaced JSP's URL, or the container's own when nothing replaces it.
   */
  public URL getRebelURL();
}
