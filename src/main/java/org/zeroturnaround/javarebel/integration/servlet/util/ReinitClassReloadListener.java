/*
 * Keeps a process-wide registry of class names and class loaders, and re-initializes matching
 * classes after they reload. The static block registers one listener instance with the reloader
 * when this class is first initialized. Callers then add names or loaders through the static
 * methods. On each class event the listener checks the class against both sets and hands matches
 * to reloader.reinitClass.
 */
package org.zeroturnaround.javarebel.integration.servlet.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReinitClassReloadListener implements ClassEventListener {
  private static final Logger log = LoggerFactory.getInstance();
  private static final Reloader reloader = ReloaderFactory.getInstance();
  private static final Set names = Collections.synchronizedSet(new HashSet());
  /**
   * Wrapped in a synchronized set because registration and class events can arrive from different
   * threads.
   */
  private static final Set loaders = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());
  
  static  {
    if (log.isEnabled()) {
      log.log("Registering " + ReinitClassReloadListener.class.getName());
    }
    reloader.addClassReloadListener(new ReinitClassReloadListener());
  }
  
  public static void addClass(String name) {
    if (log.isEnabled()) {
      log.log("Registering reinitializable class: " + name);
    }
    names.add(name);
  }

  public static void addClasses(Collection names) {
    if (log.isEnabled()) {
      log.log("Registering reinitializable classes: " + names);
    }
    ReinitClassReloadListener.names.addAll(names);
  }

  public static void addClassLoader(ClassLoader cl) {
    if (log.isEnabled()) {
      log.log("Registering reinitializable class loader: " + MiscUtil.identityToString(cl));
    }
    loaders.add(cl);
  }
  
  public void onClassEvent(int event, Class klass) {
    try {
      String name = klass.getName();
      // A class qualifies either by its exact registered name or by having been defined by a
      // registered loader, so one loader entry covers every class it defines.
      if (names.contains(name) || loaders.contains(klass.getClassLoader())) {
        if (log.isEnabled()) {
          log.log("Reinitializing class: " + name);
        }
        reloader.reinitClass(klass);
      }
    }
    catch (Exception e) {
      // Errors are logged here rather than thrown, so a failed re-initialization doesn't propagate
      // out of the class event.
      log.error(e);
    }
  }
  
  public int priority() {
    return Integer.MAX_VALUE;
  }
}
