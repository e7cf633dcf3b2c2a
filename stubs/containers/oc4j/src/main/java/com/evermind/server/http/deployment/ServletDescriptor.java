// Stand-in for OC4J's ServletDescriptor, a servlet of the deployment configuration: what
// HttpApplicationCBP sets on a new one and the parent field ServletDescriptorCBP writes.
package com.evermind.server.http.deployment;

import com.evermind.server.http.HttpApplicationConfig;

public class ServletDescriptor {
  public HttpApplicationConfig parent;
  public String name;
  public String className;

  public void setName(String name) { this.name = name; }
  public void setClassName(String className) { this.className = className; }
}
