// Stand-in for the agent SDK's MonitorUtil: named per-thread re-entrance flags.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> depth = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static boolean isActive(String name) {
    return depth.get().containsKey(name);
  }

  public static void enter(String name) {
    Map<String, Integer> m = depth.get();
    Integer d = m.get(name);
    m.put(name, d == null ? 1 : d + 1);
  }

  public static void exit(String name) {
    Map<String, Integer> m = depth.get();
    Integer d = m.get(name);
    if (d == null || d <= 1) {
      m.remove(name);
    }
    else {
      m.put(name, d - 1);
    }
  }
}
