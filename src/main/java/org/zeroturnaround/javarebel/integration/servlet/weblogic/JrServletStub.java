package org.zeroturnaround.javarebel.integration.servlet.weblogic;

/**
 * Added to ServletStubImpl by ServletStubImplCBP. JspStubCBP reads and clears the flag.
 */
public interface JrServletStub {
  public boolean isJspUpdated();

  public void setJspUpdated(boolean b);
}
