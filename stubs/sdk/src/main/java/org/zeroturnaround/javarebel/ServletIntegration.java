// Stand-in for the agent SDK's ServletIntegration: servlet contexts and the workspace web roots that replace
// their resources.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;

public interface ServletIntegration {
  void registerServletContext(RebelServletContext context);

  void unregisterServletContext(RebelServletContext context);

  /** Adds a web root for this context: a directory, a jar, or a jar URL (jar:file:...!/path/). */
  void registerAdditionalWebResources(RebelServletContext context, URL url);

  /** Adds a web root for this context: a directory or a jar file. */
  void registerAdditionalWebResources(RebelServletContext context, File file);

  boolean isResourceReplaced(RebelServletContext context, String path);

  boolean hasReplacedResources(RebelServletContext context);

  URL getResource(RebelServletContext context, String path);

  InputStream getResourceAsStream(RebelServletContext context, String path);

  Set getResourcePaths(RebelServletContext context, String path);

  String getRealPath(RebelServletContext context, String path);

  URL getTransparentResource(RebelServletContext context, String path);

  String getTransparentRealPath(RebelServletContext context, String path);

  RebelSource[] getRebelSources(RebelServletContext context);
}
