// Stand-in for Open Liberty's com.ibm.websphere.ras.Tr (its logging runtime is not on Maven Central): only the
// members that the Liberty JSP classes built in the tests call (JspDependent$1, JSPExtensionClassLoader).
package com.ibm.websphere.ras;

public class Tr {
  public static TraceComponent register(Class<?> c, String group, String bundle) {
    return new TraceComponent();
  }

  public static TraceComponent register(String name, Class<?> c, String group, String bundle) {
    return new TraceComponent();
  }

  public static void debug(TraceComponent tc, String msg, Object... objs) {
  }
}
