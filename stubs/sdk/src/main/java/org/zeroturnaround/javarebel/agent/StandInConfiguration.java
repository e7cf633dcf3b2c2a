// Stand-in for the agent's configuration: reads system properties.
package org.zeroturnaround.javarebel.agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class StandInConfiguration implements Configuration {
  private final List<ClassLoaderFilter> excludeFilters = new CopyOnWriteArrayList<ClassLoaderFilter>();

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String v = System.getProperty(name);
    if (v == null || v.trim().length() == 0) {
      return defaultValue;
    }
    return Boolean.parseBoolean(v.trim());
  }

  /** A plug-in is enabled by -Drebel.&lt;id&gt;=true; off by default. */
  public boolean isPluginEnabled(String pluginId) {
    return getBoolean("rebel." + pluginId, false);
  }

  public void addExcludeFilter(ClassLoaderFilter filter) {
    excludeFilters.add(filter);
    Logger log = LoggerFactory.getLogger("Configuration");
    if (log.isEnabled()) {
      log.log("Exclude filter added: " + filter);
    }
  }

  /** True when one of the exclude filters matches the loader. */
  public boolean isExcluded(ClassLoader cl) {
    for (ClassLoaderFilter f : excludeFilters) {
      if (f.matches(cl)) {
        return true;
      }
    }
    return false;
  }
}
