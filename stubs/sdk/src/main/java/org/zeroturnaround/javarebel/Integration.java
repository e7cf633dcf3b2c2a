// Stand-in for the agent SDK's Integration: where plug-ins register bytecode processors and class loaders.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Integration {
  void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp);

  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor cbp);

  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp);

  void addBootClassProcessor(String className, ClassBytecodeProcessor cbp);

  void registerClassLoader(ClassLoader cl, ClassResourceSource crs);

  void unregisterClassLoader(ClassLoader cl);

  void disablePlugins(ClassLoader cl);

  void disableReloadDetection(ClassLoader cl);

  Class findReloadableClass(ClassLoader cl, String className);

  URL[] getRebelURLs(ClassLoader cl, boolean includeParents);
}
