// Stand-in for the agent's Reloader: keeps the listeners and the classes it is asked to re-initialise, and logs
// reload requests (nothing is reloaded here).
package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;

public class StandInReloader implements Reloader {
  private static final Logger log = LoggerFactory.getLogger("Reloader");

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
    if (log.isEnabled()) {
      log.log("Class reload listener added: " + listener);
    }
  }

  private final List<String> reinitialized = new CopyOnWriteArrayList<String>();

  /** The names of the classes whose re-initialisation was requested, in order. */
  public List<String> getReinitializedClasses() {
    return new ArrayList<String>(reinitialized);
  }

  public void reinitClass(Class klass) {
    reinitialized.add(klass.getName());
    if (log.isEnabled()) {
      log.log("Re-initialisation requested for " + klass);
    }
  }

  public void forceCheck() {
    if (log.isEnabled()) {
      log.log("Reload check requested");
    }
  }

  public void triggerClassReload() {
    if (log.isEnabled()) {
      log.log("Class reload requested");
    }
  }

  /** A class is reloadable when its loader was registered with the Integration. */
  public boolean isReloadableClass(Class klass) {
    return klass != null && StandInIntegration.INSTANCE.isRegisteredClassLoader(klass.getClassLoader());
  }
}
