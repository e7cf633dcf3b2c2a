package org.zeroturnaround.javarebel.integration.servlet.jasper;

/**
 * The return type is Object, so this interface names no Jasper types. Callers cast the result.
 */
public interface JspCompilationContextExtra {
  /**
   * Normally, this method returns JspRuntimeContext implementation from Jasper
   */
  public Object __getRuntimeContext();
}
