// Stand-in for the host agent (a commercial program that is not shipped here): small helpers.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  /** Class name and identity hash, as Object.toString would give without an override. */
  public static String identityToString(Object obj) {
    return obj == null ? "null" : obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
  }
}
