// Stand-in for the host agent (a commercial program that is not shipped here): loggers, with trace on when the system property rebel.log.trace is true at start.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final boolean TRACE = Boolean.getBoolean("rebel.log.trace");

  public static Logger getInstance() {
    return getLogger("Host");
  }

  public static Logger getLogger(String name) {
    return new Logger(name, TRACE);
  }
}
