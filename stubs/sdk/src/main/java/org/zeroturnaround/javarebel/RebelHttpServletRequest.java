// Stand-in for the agent SDK's RebelHttpServletRequest: a marker added to container requests, declaring only
// the HttpServletRequest methods the plug-in calls on it.
package org.zeroturnaround.javarebel;

public interface RebelHttpServletRequest {
  Object getAttribute(String name);

  String getServletPath();

  String getPathInfo();
}
