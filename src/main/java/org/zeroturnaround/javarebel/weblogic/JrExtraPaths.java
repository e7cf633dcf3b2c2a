package org.zeroturnaround.javarebel.weblogic;

import java.util.Map;

/**
 * Added to WebAppServletContext by WebAppServletContextCBP when the fileservlet plugin is on.
 */
public interface JrExtraPaths {
  /**
   * The virtual directory mappings of the web app, or null when they can't be reached.
   */
  public Map getExtraPaths();
}
