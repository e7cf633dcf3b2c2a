package org.zeroturnaround.javarebel.integration.servlet.weblogic;

/**
 * Added to the web fragment loader by WebFragmentLoaderCBP. WebAppServletContextCBP casts each
 * fragment to it.
 */
public interface JrWebFragmentLoader {
  public java.net.URL jrGetResourceUrl();
}
