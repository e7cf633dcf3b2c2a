// Stand-in for the agent's Integration: keeps the processors registered per class name (in registration order)
// and what it is told about class loaders.
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class StandInIntegration implements Integration {
  /** A File.pathSeparator-separated list of class directories that getRebelURLs answers. */
  public static final String CLASSES_PROPERTY = "servlet.stub.classes";

  public static final StandInIntegration INSTANCE = new StandInIntegration();

  private static final Logger log = LoggerFactory.getLogger("Integration");

  /** One registration: the processor and the loader it was registered with (kept, not used to filter). */
  private static final class Registration {
    final ClassLoader loader;
    final ClassBytecodeProcessor cbp;

    Registration(ClassLoader loader, ClassBytecodeProcessor cbp) {
      this.loader = loader;
      this.cbp = cbp;
    }
  }

  private final Map<String, List<Registration>> processors = new HashMap<String, List<Registration>>();
  private final Map<String, List<Registration>> bootProcessors = new HashMap<String, List<Registration>>();

  private final WeakIdentityMap<ClassLoader, ClassResourceSource> registeredLoaders = new WeakIdentityMap<ClassLoader, ClassResourceSource>();
  private final WeakIdentityMap<ClassLoader, Boolean> pluginsDisabled = new WeakIdentityMap<ClassLoader, Boolean>();
  private final WeakIdentityMap<ClassLoader, Boolean> reloadDetectionDisabled = new WeakIdentityMap<ClassLoader, Boolean>();

  private volatile Instrumentation instrumentation;

  /** Set by the agent; findReloadableClass asks it which classes a loader has loaded. */
  void setInstrumentation(Instrumentation inst) {
    this.instrumentation = inst;
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp) {
    add(processors, null, className, cbp);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor cbp) {
    for (String name : classNames) {
      add(processors, null, name, cbp);
    }
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp) {
    add(processors, cl, className, cbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp) {
    for (String name : classNames) {
      add(processors, cl, name, cbp);
    }
  }

  public void addBootClassProcessor(String className, ClassBytecodeProcessor cbp) {
    add(bootProcessors, null, className, cbp);
  }

  private void add(Map<String, List<Registration>> map, ClassLoader cl, String className, ClassBytecodeProcessor cbp) {
    synchronized (map) {
      List<Registration> list = map.get(className);
      if (list == null) {
        list = new ArrayList<Registration>();
        map.put(className, list);
      }
      list.add(new Registration(cl, cbp));
    }
    if (log.isEnabled()) {
      log.log((map == bootProcessors ? "Boot class processor " : "Processor ") + cbp.getClass().getName() + " registered for " + className);
    }
  }

  /**
   * The processors for a class name, in registration order: the boot-class processors when the class belongs
   * to the boot loader, else the integration processors (whatever loader they were registered with).
   */
  public List<ClassBytecodeProcessor> getProcessors(String className, boolean bootLoader) {
    Map<String, List<Registration>> map = bootLoader ? bootProcessors : processors;
    synchronized (map) {
      List<Registration> list = map.get(className);
      if (list == null) {
        return Collections.emptyList();
      }
      List<ClassBytecodeProcessor> result = new ArrayList<ClassBytecodeProcessor>();
      for (Registration r : list) {
        result.add(r.cbp);
      }
      return result;
    }
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource crs) {
    registeredLoaders.put(cl, crs);
    if (log.isEnabled()) {
      log.log("Class loader registered: " + MiscUtil.identityToString(cl));
    }
  }

  public void unregisterClassLoader(ClassLoader cl) {
    registeredLoaders.remove(cl);
    if (log.isEnabled()) {
      log.log("Class loader unregistered: " + MiscUtil.identityToString(cl));
    }
  }

  public boolean isRegisteredClassLoader(ClassLoader cl) {
    return registeredLoaders.containsKey(cl);
  }

  public void disablePlugins(ClassLoader cl) {
    pluginsDisabled.put(cl, Boolean.TRUE);
    if (log.isEnabled()) {
      log.log("Plug-ins disabled for " + MiscUtil.identityToString(cl));
    }
  }

  public boolean isPluginsDisabled(ClassLoader cl) {
    return pluginsDisabled.containsKey(cl);
  }

  public void disableReloadDetection(ClassLoader cl) {
    reloadDetectionDisabled.put(cl, Boolean.TRUE);
    if (log.isEnabled()) {
      log.log("Reload detection disabled for " + MiscUtil.identityToString(cl));
    }
  }

  public boolean isReloadDetectionDisabled(ClassLoader cl) {
    return reloadDetectionDisabled.containsKey(cl);
  }

  /** The class that cl has already loaded under this name, or null. */
  public Class findReloadableClass(ClassLoader cl, String className) {
    Instrumentation inst = instrumentation;
    if (inst == null) {
      return null;
    }
    for (Class c : inst.getInitiatedClasses(cl)) {
      if (c.getName().equals(className)) {
        return c;
      }
    }
    return null;
  }

  /** The directories of -Dservlet.stub.classes as URLs; empty when it is unset. */
  public URL[] getRebelURLs(ClassLoader cl, boolean includeParents) {
    List<URL> result = new ArrayList<URL>();
    String v = System.getProperty(CLASSES_PROPERTY);
    if (v != null) {
      for (String s : v.split(java.util.regex.Pattern.quote(File.pathSeparator))) {
        if (s.trim().length() == 0) {
          continue;
        }
        try {
          result.add(new File(s.trim()).getAbsoluteFile().toURI().toURL());
        }
        catch (MalformedURLException e) {
          log.error("Bad entry in " + CLASSES_PROPERTY + ": " + s, e);
        }
      }
    }
    return result.toArray(new URL[result.size()]);
  }
}
