// Stand-in for the host agent (a commercial program that is not shipped here): hands out the one RequestIntegration.
package org.zeroturnaround.javarebel;

public class RequestIntegrationFactory {
  private static final RequestIntegration INSTANCE = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }
}
