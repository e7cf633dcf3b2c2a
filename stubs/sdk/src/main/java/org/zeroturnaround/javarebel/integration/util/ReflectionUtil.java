// Stand-in for the agent SDK's ReflectionUtil: reads a field, declared in the object's class or a superclass.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
  public static Object getFieldValue(Object o, String fieldName) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      Field f;
      try {
        f = c.getDeclaredField(fieldName);
      }
      catch (NoSuchFieldException e) {
        continue;
      }
      try {
        f.setAccessible(true);
        return f.get(o);
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException("Cannot read " + c.getName() + "." + fieldName, e);
      }
    }
    throw new IllegalArgumentException("No field " + fieldName + " in " + o.getClass().getName() + " or its superclasses");
  }
}
