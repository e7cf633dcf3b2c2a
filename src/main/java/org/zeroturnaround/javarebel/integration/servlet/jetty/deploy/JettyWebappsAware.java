package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

/**
 * For "simulated" deployer to set the WARs home directory dynamically.
 * 
 */
public interface JettyWebappsAware {
  /**
   * overwriteLocal false keeps an already set directory; true replaces it.
   */
  void __setWebapps(String webapps, boolean overwriteLocal);
}
