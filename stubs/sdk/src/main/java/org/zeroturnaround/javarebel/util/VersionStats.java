// Stand-in for the agent SDK's VersionStats: reports a detected library version (to the log).
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
  private final String name;
  private final ServletAPIVersionDetector detector;

  public VersionStats(String name, ServletAPIVersionDetector detector) {
    this.name = name;
    this.detector = detector;
  }

  public void report() {
    LoggerFactory.getLogger("VersionStats").log(name + " version " + detector.version());
  }
}
