// Stand-in for the agent SDK's RebelXmlIntegrationFactory.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInRebelXmlIntegration;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegration INSTANCE = new StandInRebelXmlIntegration();

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }
}
