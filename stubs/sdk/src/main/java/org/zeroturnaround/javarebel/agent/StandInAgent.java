// Stand-in for the agent's entry point: -javaagent:sdk-1.0-agent.jar=<plugin class>[,<plugin jar>].
// This class touches no SDK type, so that with a plugin jar the SDK and the plug-in can be put on the boot
// class path first and loaded from there.
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class StandInAgent {
  static final String RUNTIME = "org.zeroturnaround.javarebel.agent.AgentRuntime";

  public static void premain(String args, Instrumentation inst) throws Exception {
    if (args == null || args.trim().length() == 0) {
      throw new IllegalArgumentException("Usage: -javaagent:<agent jar>=<plugin class>[,<plugin jar>]");
    }
    int comma = args.indexOf(',');
    String pluginClass = (comma < 0 ? args : args.substring(0, comma)).trim();
    Class<?> runtime;
    if (comma >= 0) {
      // The container's loaders may not see the system class path (a Maven plug-in realm): put the SDK and the
      // plug-in on the boot class path, where every loader finds them.
      File pluginJar = new File(args.substring(comma + 1).trim());
      File agentJar = new File(StandInAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      inst.appendToBootstrapClassLoaderSearch(new JarFile(agentJar));
      inst.appendToBootstrapClassLoaderSearch(new JarFile(pluginJar));
      runtime = Class.forName(RUNTIME, true, null);
      runtime.getMethod("start", Instrumentation.class, String.class, ClassLoader.class).invoke(null, inst, pluginClass, null);
    }
    else {
      runtime = Class.forName(RUNTIME, true, StandInAgent.class.getClassLoader());
      runtime.getMethod("start", Instrumentation.class, String.class, ClassLoader.class).invoke(null, inst, pluginClass, ClassLoader.getSystemClassLoader());
    }
  }
}
