// Stand-in for the agent SDK's IntegrationFactory: the one Integration of this JVM.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInIntegration;

public class IntegrationFactory {
  public static Integration getInstance() {
    return StandInIntegration.INSTANCE;
  }
}
