// Stand-in for Open Liberty's com.ibm.ejs.ras.TraceNLS (its logging runtime is not on Maven Central): the
// messages that Liberty's ServletConfig looks up, answered with their keys.
package com.ibm.ejs.ras;

public class TraceNLS {
  public static TraceNLS getTraceNLS(Class<?> c, String bundle) {
    return new TraceNLS();
  }

  public String getString(String key) {
    return key;
  }
}
