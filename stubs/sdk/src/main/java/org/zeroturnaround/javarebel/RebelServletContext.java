// Stand-in for the agent SDK's RebelServletContext: a marker added to container servlet contexts. It does not
// extend the servlet API and declares only the ServletContext method the plug-in calls on it.
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
  String getRealPath(String path);
}
