// Stand-in for the agent SDK's ClassLoaderFilter: picks class loaders (here for the configuration's exclude filters).
package org.zeroturnaround.javarebel;

public interface ClassLoaderFilter {
  boolean matches(ClassLoader cl);
}
