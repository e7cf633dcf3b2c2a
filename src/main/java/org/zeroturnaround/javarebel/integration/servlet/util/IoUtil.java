package org.zeroturnaround.javarebel.integration.servlet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Both copies read to the end and leave the streams open; closing them is up to the caller.
 */
public class IoUtil {

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
  }

  public static void copy(Reader in, Writer out) throws IOException {
    char[] buf = new char[8192];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
  }
}
