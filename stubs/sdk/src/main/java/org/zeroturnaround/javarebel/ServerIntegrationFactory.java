// Stand-in for the agent SDK's ServerIntegrationFactory.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInServerIntegration;

public class ServerIntegrationFactory {
  private static final ServerIntegration INSTANCE = new StandInServerIntegration();

  public static ServerIntegration getInstance() {
    return INSTANCE;
  }
}
