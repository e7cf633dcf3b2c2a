package org.zeroturnaround.javarebel.integration.servlet.oc4j;

/**
 * Added to ServletMapping by ServletMappingCBP.
 */
public interface ServletMappingExtra {
  public void __setURLPattern(String urlPattern);
}
