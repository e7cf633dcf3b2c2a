/*
 * Signals that a JSP's source has disappeared. The injected isOutDated check throws it, and the
 * rewritten serviceJspFile catches it to retry.
 */
package org.zeroturnaround.javarebel.integration.servlet.jasper;

import java.io.FileNotFoundException;

public class JspRemovedException extends FileNotFoundException {
  private static final long serialVersionUID = 1L;

  public JspRemovedException() {
    super();
  }

  public JspRemovedException(String fileName) {
    super(fileName);
  }
}
