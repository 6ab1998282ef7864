// Stand-in for the host agent (a commercial program that is not shipped here): its configuration, read from system properties.
package org.zeroturnaround.javarebel;

public class Configuration {
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
