// Stand-in for the agent's server integration: keeps and logs the server roots it is told.
package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegration;

public class StandInServerIntegration implements ServerIntegration {
  private static final Logger log = LoggerFactory.getLogger("ServerIntegration");

  private final List<String> roots = new ArrayList<String>();

  public void registerRoot(Object site, String scheme, String host, int port) {
    String root = scheme + "://" + host + ":" + port;
    synchronized (roots) {
      roots.add(root);
    }
    if (log.isEnabled()) {
      log.log("Server root " + root + " for " + site);
    }
  }

  public List<String> getRoots() {
    synchronized (roots) {
      return new ArrayList<String>(roots);
    }
  }
}
