// Stand-in for the agent's RequestIntegration: no raw-request handler is installed; the events are logged and
// kept per context.
package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class StandInRequestIntegration implements RequestIntegration {
  private static final Logger log = LoggerFactory.getLogger("RequestIntegration");

  private final WeakIdentityMap<RebelServletContext, List<String>> events = new WeakIdentityMap<RebelServletContext, List<String>>();

  /** The events fired for a context so far, in order: "raw", "before", "finally". */
  public List<String> getEvents(RebelServletContext context) {
    synchronized (events) {
      List<String> list = events.get(context);
      return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }
  }

  private volatile ClassLoader eventLoader;

  /** The thread's context class loader at the latest "before" or "finally" event. */
  public ClassLoader getEventLoader() {
    return eventLoader;
  }

  private void record(RebelServletContext context, String event) {
    synchronized (events) {
      List<String> list = events.get(context);
      if (list == null) {
        list = new ArrayList<String>();
        events.put(context, list);
      }
      list.add(event);
    }
  }

  public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
    record(context, "raw");
    return false;
  }

  public void fireBeforeRequest(RebelServletContext context) {
    record(context, "before");
    eventLoader = Thread.currentThread().getContextClassLoader();
    if (log.isEnabled()) {
      log.log("Before request in " + MiscUtil.identityToString(context));
    }
  }

  public void fireRequestFinally(RebelServletContext context) {
    record(context, "finally");
    eventLoader = Thread.currentThread().getContextClassLoader();
    if (log.isEnabled()) {
      log.log("Request finished in " + MiscUtil.identityToString(context));
    }
  }
}
