package org.zeroturnaround.javarebel.integration.servlet.oc4j;

/**
 * Added to ServletDescriptor by ServletDescriptorCBP. The parameter is Object, so this interface
 * names no OC4J types; HttpApplicationCBP passes its HttpApplicationConfig.
 */
public interface ServletDescriptorExtra {
  public void __setParent(Object parent);
}
