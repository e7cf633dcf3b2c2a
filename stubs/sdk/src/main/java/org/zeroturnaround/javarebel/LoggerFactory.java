// Stand-in for the agent SDK's LoggerFactory: loggers that print to stderr when -Dservlet.stub.log=true (or trace).
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInLogger;

public class LoggerFactory {
  private static final Logger INSTANCE = new StandInLogger(null);

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return INSTANCE.prefix(name);
  }
}
