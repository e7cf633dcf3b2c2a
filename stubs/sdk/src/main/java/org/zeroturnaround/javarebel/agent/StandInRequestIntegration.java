// Stand-in for the agent's RequestIntegration: no raw-request handler is installed; the events are logged.
package org.zeroturnaround.javarebel.agent;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class StandInRequestIntegration implements RequestIntegration {
  private static final Logger log = LoggerFactory.getLogger("RequestIntegration");

  public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
    return false;
  }

  public void fireBeforeRequest(RebelServletContext context) {
    if (log.isEnabled()) {
      log.log("Before request in " + MiscUtil.identityToString(context));
    }
  }

  public void fireRequestFinally(RebelServletContext context) {
    if (log.isEnabled()) {
      log.log("Request finished in " + MiscUtil.identityToString(context));
    }
  }
}
