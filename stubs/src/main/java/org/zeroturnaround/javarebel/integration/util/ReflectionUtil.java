// Stand-in for the host agent (a commercial program that is not shipped here): reflection helpers.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
  /** The value of the named field, declared in the object's class or a superclass. */
  public static Object getFieldValue(Object obj, String name) throws Exception {
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
