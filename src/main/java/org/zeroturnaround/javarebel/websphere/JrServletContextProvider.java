package org.zeroturnaround.javarebel.websphere;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * JSPExtensionContextCBP adds this to WebSphere's JSPExtensionContext so woven code can reach its servlet context.
 */
public interface JrServletContextProvider {
  /**
   * Returns null when the context is not a RebelServletContext.
   */
  public RebelServletContext jrGetServletContext();
}
