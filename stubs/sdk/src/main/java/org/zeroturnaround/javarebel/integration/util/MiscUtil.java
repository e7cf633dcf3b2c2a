// Stand-in for the agent SDK's MiscUtil: descriptions of objects and class loaders for log lines.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /** The loader and its parents, e.g. "a.B@1f -> a.C@2e -> <boot>". */
  public static String dumpToString(ClassLoader cl) {
    StringBuilder sb = new StringBuilder();
    for (ClassLoader l = cl; l != null; l = l.getParent()) {
      sb.append(identityToString(l)).append(" -> ");
    }
    return sb.append("<boot>").toString();
  }

  /** Class name and identity hash, e.g. "a.B@1f"; "null" for null. */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
