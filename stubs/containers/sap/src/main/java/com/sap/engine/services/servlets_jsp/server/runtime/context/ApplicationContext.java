// Stand-in for SAP NetWeaver's ApplicationContext, a deployed web application: init, after which
// SapApplicationContextCBP registers the servletContext field.
package com.sap.engine.services.servlets_jsp.server.runtime.context;

public class ApplicationContext {
  public ServletContextImpl servletContext;

  public void init() { }
}
