// Stand-in for the agent's RebelSource: a workspace directory mapped at a path prefix.
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class DirRebelSource implements RebelSource {
  private final WebRoot root;

  DirRebelSource(WebRoot root) {
    if (!root.isDirectory()) {
      throw new IllegalArgumentException("Not a directory root: " + root);
    }
    this.root = root;
  }

  public File getDir() {
    return root.dir;
  }

  public File getFile() {
    return root.dir;
  }

  public boolean acceptPath(String path) {
    String p = WebRoot.normalizePath(path);
    return p != null && root.covers(p);
  }

  public Set getSubPaths(String path) {
    String p = WebRoot.normalizePath(path);
    if (p == null || !root.covers(p)) {
      return Collections.emptySet();
    }
    String folder = p.endsWith("/") ? p : p + "/";
    Set<String> names = root.list(folder);
    if (names == null) {
      return Collections.emptySet();
    }
    Set<String> result = new LinkedHashSet<String>();
    for (String name : names) {
      result.add(folder.substring(1) + name);
    }
    return result;
  }

  public String toString() {
    return "RebelSource[" + root + "]";
  }
}
