// Stand-in for the agent SDK's CacheAwareJavassistClassBytecodeProcessor: a Javassist processor that may name a
// caching policy (no cache is kept here) and can be guarded against patching subclasses of a class it changed.
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.agent.WeakIdentityMap;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** What a processed result depends on besides the class bytes. */
  public static final class CachingPolicy {
    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** Keyed on which of these classes the pool can find. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder sb = new StringBuilder("classes:");
      for (String name : classNames) {
        sb.append(name).append('=').append(cp.getOrNull(name) != null).append(';');
      }
      return new CachingPolicy(sb.toString());
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy("flags:" + Arrays.toString(flags));
    }

    public String toString() {
      return key;
    }
  }

  /** Null: the result depends on the class bytes alone. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return null;
  }

  /**
   * This processor, but leaving a class alone when one of its superclasses was already changed by it (in the
   * class's loader or one of its parents).
   */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    return new DuplicateProtected(this);
  }

  private static final class DuplicateProtected extends JavassistClassBytecodeProcessor {
    private static final Logger log = LoggerFactory.getLogger("DuplicatePatchingProtection");

    private final CacheAwareJavassistClassBytecodeProcessor delegate;
    /** Names of the classes changed, per defining loader (null = boot loader). */
    private final WeakIdentityMap<ClassLoader, Set<String>> changed = new WeakIdentityMap<ClassLoader, Set<String>>();

    DuplicateProtected(CacheAwareJavassistClassBytecodeProcessor delegate) {
      this.delegate = delegate;
    }

    Class<?> processorClass() {
      return delegate.getClass();
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      for (CtClass s = superclass(ctClass); s != null; s = superclass(s)) {
        if (wasChanged(cl, s.getName())) {
          if (log.isEnabled()) {
            log.log("Left " + ctClass.getName() + " alone: its superclass " + s.getName() + " was already patched by " + delegate.getClass().getName());
          }
          return;
        }
      }
      delegate.process(cp, cl, ctClass);
      if (ctClass.isModified()) {
        synchronized (changed) {
          Set<String> names = changed.get(cl);
          if (names == null) {
            names = new HashSet<String>();
            changed.put(cl, names);
          }
          names.add(ctClass.getName());
        }
      }
    }

    private boolean wasChanged(ClassLoader cl, String name) {
      synchronized (changed) {
        for (ClassLoader l = cl;; l = l.getParent()) {
          Set<String> names = changed.get(l);
          if (names != null && names.contains(name)) {
            return true;
          }
          if (l == null) {
            return false;
          }
        }
      }
    }

    private static CtClass superclass(CtClass c) {
      try {
        return c.getSuperclass();
      }
      catch (NotFoundException e) {
        return null;
      }
    }

    public String toString() {
      return "duplicate-protected " + delegate;
    }
  }
}
