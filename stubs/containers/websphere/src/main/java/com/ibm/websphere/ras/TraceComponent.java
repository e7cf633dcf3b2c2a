// Stand-in for Open Liberty's com.ibm.websphere.ras.TraceComponent, what the Tr stand-in answers: tracing off.
package com.ibm.websphere.ras;

public class TraceComponent {
  public boolean isDebugEnabled() {
    return false;
  }
}
