// Stand-in for OC4J's HttpSite, a web site bound to a port: setConfig, which HttpSiteCBP hooks, and the
// members its injected code reads.
package com.evermind.server.http;

public class HttpSite {
  public boolean secure;
  public int boundToPort;
  public String host;

  public String getHost() { return host; }
  public void setConfig(Object config) { }
}
