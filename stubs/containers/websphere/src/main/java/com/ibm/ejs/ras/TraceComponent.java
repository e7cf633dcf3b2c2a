// Stand-in for Open Liberty's com.ibm.ejs.ras.TraceComponent (its logging runtime is not on Maven Central): the
// one member JspDependent calls, tracing off.
package com.ibm.ejs.ras;

public class TraceComponent {
  public static boolean isAnyTracingEnabled() {
    return false;
  }
}
