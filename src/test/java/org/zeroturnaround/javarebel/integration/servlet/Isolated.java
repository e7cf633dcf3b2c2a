package org.zeroturnaround.javarebel.integration.servlet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Function;

import javax.servlet.ServletContext;

/**
 * Reflection for tests of containers whose jars clash: each container's jars (copied by the build
 * into target/NAME/) get a loader of their own, whose parent is the test's loader.
 */
public final class Isolated {

  public static URLClassLoader loader(String name) throws Exception {
    return loader(name, Isolated.class.getClassLoader());
  }

  public static URLClassLoader loader(String name, ClassLoader parent) throws Exception {
    File[] jars = new File("target", name).listFiles();
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++) {
      urls[i] = jars[i].toURI().toURL();
    }
    return new URLClassLoader(urls, parent);
  }

  /** A proxy of the named interface answering each call by method name, false for booleans. */
  public static Object proxy(ClassLoader cl, String iface, Function<String, Object> answer) throws Exception {
    return Proxy.newProxyInstance(cl, new Class<?>[] { cl.loadClass(iface) }, (p, m, a) ->
        "equals".equals(m.getName()) ? p == a[0] : "hashCode".equals(m.getName()) ? System.identityHashCode(p)
        : "toString".equals(m.getName()) ? iface
        : m.getReturnType() == boolean.class ? Boolean.FALSE : answer.apply(m.getName()));
  }

  /** A servlet context; the agent makes it a RebelServletContext. */
  public static ServletContext servletContext() throws Exception {
    return (ServletContext) proxy(Isolated.class.getClassLoader(), ServletContext.class.getName(), n -> null);
  }

  /** Calls the method of that name and arity declared in the object's class or a superclass. */
  public static Object call(Object o, String name, Object... args) throws Exception {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(o, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static void set(Object o, String name, Object value) throws Exception {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
        return;
      }
      catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** An instance made without a constructor. */
  public static Object allocate(Class<?> c) throws Exception {
    Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Object unsafe = f.get(null);
    return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
  }
}
