// Stand-in for OC4J's HttpApplicationConfig, the web application's deployment configuration: the three
// getters HttpApplicationCBP intercepts.
package com.evermind.server.http;

import java.util.ArrayList;
import java.util.List;

import com.evermind.server.http.deployment.ServletDescriptor;

public class HttpApplicationConfig {
  private final List servlets = new ArrayList();
  private final List mappings = new ArrayList();

  public List getServlets() { return servlets; }
  public ServletDescriptor getServletDescriptor(String name) { return null; }
  public List getServletMappings() { return mappings; }
}
