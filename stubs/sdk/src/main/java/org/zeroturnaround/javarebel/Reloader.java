// Stand-in for the agent SDK's Reloader: the class reloading service (here it only keeps and logs what it is told).
package org.zeroturnaround.javarebel;

public interface Reloader {
  void addClassReloadListener(ClassEventListener listener);

  void reinitClass(Class klass);

  void forceCheck();

  void triggerClassReload();

  boolean isReloadableClass(Class klass);
}
