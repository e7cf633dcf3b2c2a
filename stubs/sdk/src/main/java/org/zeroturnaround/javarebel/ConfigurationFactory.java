// Stand-in for the agent SDK's ConfigurationFactory: the configuration, read from system properties.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInConfiguration;

public class ConfigurationFactory {
  private static final Configuration INSTANCE = new StandInConfiguration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
