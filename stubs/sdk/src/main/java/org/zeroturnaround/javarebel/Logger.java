// Stand-in for the agent SDK's Logger. Fixed-arity overloads exist for the calls made inside Javassist
// source strings, which cannot call varargs methods.
package org.zeroturnaround.javarebel;

public interface Logger {
  void log(String msg);

  boolean isEnabled();

  boolean isTraceEnabled();

  void error(Throwable t);

  void error(String msg, Throwable t);

  /** Printed even when logging is off. */
  void errorEcho(Throwable t);

  void info(String msg);

  void info(String format, Object arg);

  void info(String format, Object arg1, Object arg2);

  void trace(String msg);

  void trace(String msg, Throwable t);

  void trace(String format, Object... args);

  Logger prefix(String prefix);
}
