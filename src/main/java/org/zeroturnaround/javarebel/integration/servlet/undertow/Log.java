/*
 * Shares one named logger along with the Java expression text that creates it.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

// Stores common Undertow Logger instance
public class Log {
  public static Logger logger = LoggerFactory.getLogger("Undertow");
  /**
   * Mirrors the logger field's initializer verbatim, so edit both together.
   */
  public static String LOGGER = "LoggerFactory.getLogger(\"Undertow\")";
}
