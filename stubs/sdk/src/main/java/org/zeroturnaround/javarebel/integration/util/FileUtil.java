// Stand-in for the agent SDK's FileUtil: file copying.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
  /** Copies a file over the target, making the target's folder if needed. */
  public static void copyFile(File from, File to) throws IOException {
    File parent = to.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Cannot create " + parent);
    }
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
