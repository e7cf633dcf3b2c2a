// Stand-in for the agent SDK's server integration (what ServerIntegrationFactory.getInstance() returns).
package org.zeroturnaround.javarebel;

public interface ServerIntegration {
  /** Records a server root (site, scheme, host, port). */
  void registerRoot(Object site, String scheme, String host, int port);
}
