/*
 * Marks an object that can store and hand back a RebelServletContext through the paired set and
 * get methods.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface JrWebAppProjectFeature {
  public void __setServletContext(RebelServletContext ctx);

  public RebelServletContext __getServletContext();
}
