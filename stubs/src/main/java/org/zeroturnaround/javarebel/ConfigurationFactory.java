// Stand-in for the host agent (a commercial program that is not shipped here): hands out the one Configuration.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
