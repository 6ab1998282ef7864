// Stand-in for the host agent (a commercial program that is not shipped here): a per-thread mark that servlets or other
// mappings may have changed during the current request.
package org.zeroturnaround.javarebel.integration.util;

public class ServletAddingUtil {
  private static final ThreadLocal<Boolean> REDIRECT = new ThreadLocal<>();

  /** Set by the host when it reloaded something during this request. */
  public static void markRedirect() {
    REDIRECT.set(Boolean.TRUE);
  }

  public static boolean shouldRedirect() {
    return REDIRECT.get() != null;
  }

  public static void exitPotentialRedirect() {
    REDIRECT.remove();
  }
}
