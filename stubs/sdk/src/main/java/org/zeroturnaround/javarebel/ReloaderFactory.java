// Stand-in for the agent SDK's ReloaderFactory.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.StandInReloader;

public class ReloaderFactory {
  private static final Reloader INSTANCE = new StandInReloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
