package org.zeroturnaround.javarebel.integration.servlet.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Not the SDK's integration.util.MiscUtil; this one only serves JavaRebelResourceServlet.
 */
public class MiscUtil {

  /**
   * Strips the prefix from each path, e.g. prefix "/dir/" turns "/dir/a.txt" into "a.txt" and "/dir/sub/"
   * into "sub/". Paths without the prefix are kept as they are. A null collection gives an empty list.
   */
  public static List removePrefix(String prefix, Collection paths) {
    List result = new ArrayList();
    if (paths == null) {
      return result;
    }
    for (Iterator it = paths.iterator(); it.hasNext();) {
      String path = (String) it.next();
      result.add(path.startsWith(prefix) ? path.substring(prefix.length()) : path);
    }
    return result;
  }
}
