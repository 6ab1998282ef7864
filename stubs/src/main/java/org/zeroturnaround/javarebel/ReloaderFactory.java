// Stand-in for the host agent (a commercial program that is not shipped here): hands out the one Reloader.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
