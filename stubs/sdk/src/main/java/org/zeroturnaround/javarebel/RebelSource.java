// Stand-in for the agent SDK's RebelSource: one workspace directory that serves a path range.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

public interface RebelSource {
  /** The directory; a path accepted by this source is found relative to it. */
  File getDir();

  /** Same directory as getDir(). */
  File getFile();

  boolean acceptPath(String path);

  /**
   * The entries directly under the given path, as paths without a leading "/" (folders end with "/").
   * Empty when there are none.
   */
  Set getSubPaths(String path);
}
