// Stand-in for the agent's logger: prints to stderr when -Dservlet.stub.log=true (or =trace, which adds trace).
package org.zeroturnaround.javarebel.agent;

import java.io.PrintStream;

import org.zeroturnaround.javarebel.Logger;

public class StandInLogger implements Logger {
  public static final String PROPERTY = "servlet.stub.log";

  private final String prefix;

  public StandInLogger(String prefix) {
    this.prefix = prefix;
  }

  public boolean isEnabled() {
    String v = System.getProperty(PROPERTY);
    return "true".equalsIgnoreCase(v) || "trace".equalsIgnoreCase(v);
  }

  public boolean isTraceEnabled() {
    return "trace".equalsIgnoreCase(System.getProperty(PROPERTY));
  }

  public void log(String msg) {
    if (isEnabled()) {
      print(msg, null);
    }
  }

  public void info(String msg) {
    log(msg);
  }

  public void info(String format, Object arg) {
    if (isEnabled()) {
      printFormatted(format, new Object[] { arg });
    }
  }

  public void info(String format, Object arg1, Object arg2) {
    if (isEnabled()) {
      printFormatted(format, new Object[] { arg1, arg2 });
    }
  }

  public void error(Throwable t) {
    if (isEnabled()) {
      print("Error", t);
    }
  }

  public void error(String msg, Throwable t) {
    if (isEnabled()) {
      print(msg, t);
    }
  }

  public void errorEcho(Throwable t) {
    print("Error", t);
  }

  public void trace(String msg) {
    if (isTraceEnabled()) {
      print(msg, null);
    }
  }

  public void trace(String msg, Throwable t) {
    if (isTraceEnabled()) {
      print(msg, t);
    }
  }

  public void trace(String format, Object... args) {
    if (isTraceEnabled()) {
      printFormatted(format, args);
    }
  }

  public Logger prefix(String p) {
    return new StandInLogger(prefix == null ? p : prefix + "." + p);
  }

  /** Fills "{}" placeholders in order; a Throwable left over after the last placeholder is printed. */
  static String format(String format, Object[] args, Throwable[] leftover) {
    StringBuilder sb = new StringBuilder();
    int argIndex = 0;
    int from = 0;
    String f = String.valueOf(format);
    while (true) {
      int i = f.indexOf("{}", from);
      if (i < 0 || args == null || argIndex >= args.length) {
        break;
      }
      sb.append(f, from, i).append(args[argIndex++]);
      from = i + 2;
    }
    sb.append(f.substring(from));
    if (args != null && argIndex < args.length) {
      Object last = args[args.length - 1];
      if (argIndex == args.length - 1 && last instanceof Throwable) {
        leftover[0] = (Throwable) last;
      }
      else {
        for (int j = argIndex; j < args.length; j++) {
          sb.append(' ').append(args[j]);
        }
      }
    }
    return sb.toString();
  }

  private void printFormatted(String format, Object[] args) {
    Throwable[] leftover = new Throwable[1];
    String msg = format(format, args, leftover);
    print(msg, leftover[0]);
  }

  private void print(String msg, Throwable t) {
    PrintStream err = System.err;
    synchronized (err) {
      err.println("[stand-in agent]" + (prefix == null ? "" : " [" + prefix + "]") + " " + msg);
      if (t != null) {
        t.printStackTrace(err);
      }
    }
  }
}
