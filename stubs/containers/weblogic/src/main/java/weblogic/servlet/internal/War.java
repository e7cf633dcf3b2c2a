// Stand-in for WebLogic 12c's weblogic.servlet.internal.War: the web fragments (WebFragmentLoader
// elements) and class finder that WebAppServletContextCBP's injected code reads, and the nested
// ResourceFinder whose getSource WarResourceFinderCBP patches.
package weblogic.servlet.internal;

import java.util.Collection;
import java.util.Enumeration;

import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.Source;
import weblogic.utils.collections.SecondChanceCacheMap;

public class War {
  private final Collection webFragments;
  private final ClassFinder classFinder;

  public War(Collection webFragments, ClassFinder classFinder) {
    this.webFragments = webFragments;
    this.classFinder = classFinder;
  }

  public Collection getWebFragments() {
    return webFragments;
  }

  public ClassFinder getClassFinder() {
    return classFinder;
  }

  /** Finds the war's sources through the class finder, keeping each in a cache. */
  public class ResourceFinder {
    private final SecondChanceCacheMap cache = new SecondChanceCacheMap();

    public Source getSource(String name) {
      Source s = (Source) cache.get(name);
      if (s == null) {
        Enumeration e = classFinder.getSources(name);
        s = e != null && e.hasMoreElements() ? (Source) e.nextElement() : null;
        cache.put(name, s);
      }
      return s;
    }
  }
}
