// Stand-in for the agent SDK's ServletIntegrationFactory.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInServletIntegration;

public class ServletIntegrationFactory {
  private static final ServletIntegration INSTANCE = new StandInServletIntegration();

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }
}
