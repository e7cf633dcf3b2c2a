// Stand-in agent helper: a small map whose keys are held weakly and compared by identity (a null key is allowed).
package org.zeroturnaround.javarebel.agent;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeakIdentityMap<K, V> {
  private final Map<Key, V> map = new HashMap<Key, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
  private boolean hasNull;
  private V nullValue;

  private static final class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object referent, ReferenceQueue<Object> q) {
      super(referent, q);
      hash = System.identityHashCode(referent);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Key)) {
        return false;
      }
      Object mine = get();
      return mine != null && mine == ((Key) o).get();
    }
  }

  private void expunge() {
    Object ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  public synchronized V get(Object key) {
    expunge();
    if (key == null) {
      return nullValue;
    }
    return map.get(new Key(key, null));
  }

  public synchronized boolean containsKey(Object key) {
    expunge();
    if (key == null) {
      return hasNull;
    }
    return map.containsKey(new Key(key, null));
  }

  public synchronized V put(K key, V value) {
    expunge();
    if (key == null) {
      V old = nullValue;
      hasNull = true;
      nullValue = value;
      return old;
    }
    return map.put(new Key(key, queue), value);
  }

  public synchronized V remove(Object key) {
    expunge();
    if (key == null) {
      V old = nullValue;
      hasNull = false;
      nullValue = null;
      return old;
    }
    return map.remove(new Key(key, null));
  }

  public synchronized int size() {
    expunge();
    return map.size() + (hasNull ? 1 : 0);
  }

  /** A snapshot of the live keys. */
  @SuppressWarnings("unchecked")
  public synchronized List<K> keys() {
    expunge();
    List<K> result = new ArrayList<K>();
    if (hasNull) {
      result.add(null);
    }
    for (Key k : map.keySet()) {
      Object o = k.get();
      if (o != null) {
        result.add((K) o);
      }
    }
    return result;
  }
}
