// Stand-in for the agent SDK's configuration object (what ConfigurationFactory.getInstance() returns).
package org.zeroturnaround.javarebel;

public interface Configuration {
  boolean getBoolean(String name);

  boolean getBoolean(String name, boolean defaultValue);

  boolean isPluginEnabled(String pluginId);

  void addExcludeFilter(ClassLoaderFilter filter);
}
