// Stand-in for the agent SDK's RebelXmlIntegration: workspace sources configured for class-path entries and WARs.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

public interface RebelXmlIntegration {
  /** Sources configured for the class-path entry (directory or jar) of this URL; empty when none. */
  RebelSource[] getRebelClassPathSources(URL url);

  /** Web sources configured for this WAR root, or null when none. */
  RebelSource[] getRebelWebSources(File warRoot);
}
