// Stand-in for the host agent (a commercial program that is not shipped here): hands out the one ServletIntegration.
package org.zeroturnaround.javarebel;

public class ServletIntegrationFactory {
  private static final ServletIntegration INSTANCE = new ServletIntegration();

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }
}
