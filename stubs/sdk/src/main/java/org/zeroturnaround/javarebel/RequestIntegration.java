// Stand-in for the agent SDK's RequestIntegration: request events from patched containers.
package org.zeroturnaround.javarebel;

public interface RequestIntegration {
  /** True when a raw-request handler took the request; none is installed here. */
  boolean fireRawRequest(RebelServletContext context, Object request, Object response);

  void fireBeforeRequest(RebelServletContext context);

  void fireRequestFinally(RebelServletContext context);
}
