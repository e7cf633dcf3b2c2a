// Stand-in for OC4J's ServletMapping, a URL pattern mapped to a servlet: the urlPattern field
// ServletMappingCBP writes and what HttpApplicationCBP reads and sets.
package com.evermind.server.http.deployment;

public class ServletMapping {
  private String urlPattern;
  public String servletName;

  public void setServletName(String servletName) { this.servletName = servletName; }
  public String getURLPattern() { return urlPattern; }
}
