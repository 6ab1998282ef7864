// Stand-in for the host agent (a commercial program that is not shipped here): hands out the one Integration.
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
