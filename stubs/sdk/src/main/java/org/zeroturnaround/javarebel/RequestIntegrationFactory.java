// Stand-in for the agent SDK's RequestIntegrationFactory.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInRequestIntegration;

public class RequestIntegrationFactory {
  private static final RequestIntegration INSTANCE = new StandInRequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }
}
