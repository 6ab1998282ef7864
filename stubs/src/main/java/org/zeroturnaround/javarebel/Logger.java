// Stand-in for the host agent (a commercial program that is not shipped here): prints "{}"-formatted lines with the logger's name on
// stderr; a Throwable left over after the placeholders is printed with its stack trace.
package org.zeroturnaround.javarebel;

public class Logger {
  private final String name;
  private final boolean trace;

  Logger(String name, boolean trace) {
    this.name = name;
    this.trace = trace;
  }

  public boolean isTraceEnabled() {
    return trace;
  }

  // Code injected by javassist cannot call varargs methods, so these overloads take one argument.
  public void trace(String format, Object arg) {
    trace(format, new Object[] {arg});
  }

  public void trace(String format, Object... args) {
    if (trace) {
      log("TRACE", format, args);
    }
  }

  public void info(String format, Object arg) {
    info(format, new Object[] {arg});
  }

  public void info(String format, Object... args) {
    log("INFO", format, args);
  }

  public void warn(String format, Object... args) {
    log("WARN", format, args);
  }

  public void error(String format, Object... args) {
    log("ERROR", format, args);
  }

  public void error(Throwable t) {
    log("ERROR", "", new Object[] {t});
  }

  private void log(String level, String format, Object[] args) {
    StringBuilder line = new StringBuilder("[").append(name).append("] ").append(level).append(' ');
    int from = 0;
    int used = 0;
    for (int at; used < args.length && (at = format.indexOf("{}", from)) >= 0; from = at + 2) {
      line.append(format, from, at).append(args[used++]);
    }
    System.err.println(line.append(format.substring(from)));
    if (used < args.length && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace();
    }
  }
}
