// Stand-in for the agent SDK's WeakUtil: weakly held processors and weak identity sets.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.agent.WeakIdentityMap;

public class WeakUtil {

  /** A processor that holds the given one weakly; once it is collected, classes are left alone. */
  public static ClassBytecodeProcessor weakCBP(ClassBytecodeProcessor cbp) {
    final WeakReference<ClassBytecodeProcessor> ref = new WeakReference<ClassBytecodeProcessor>(cbp);
    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
        ClassBytecodeProcessor target = ref.get();
        return target == null ? bytecode : target.process(cl, className, bytecode);
      }

      public String toString() {
        return "weak " + ref.get();
      }
    };
  }

  /** A set that compares by identity and holds its elements weakly (null is allowed). */
  public static Set createWeakIdentityHashSet() {
    return new WeakIdentitySet();
  }

  private static final class WeakIdentitySet extends AbstractSet<Object> {
    private final WeakIdentityMap<Object, Boolean> map = new WeakIdentityMap<Object, Boolean>();

    public boolean add(Object o) {
      return map.put(o, Boolean.TRUE) == null;
    }

    public boolean contains(Object o) {
      return map.containsKey(o);
    }

    public boolean remove(Object o) {
      return map.remove(o) != null;
    }

    public int size() {
      return map.size();
    }

    public Iterator<Object> iterator() {
      final Iterator<Object> it = map.keys().iterator();
      return new Iterator<Object>() {
        private Object last;

        public boolean hasNext() {
          return it.hasNext();
        }

        public Object next() {
          last = it.next();
          return last;
        }

        public void remove() {
          map.remove(last);
        }
      };
    }
  }
}
