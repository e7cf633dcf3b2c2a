package org.zeroturnaround.javarebel.integration.servlet.oc4j;

/**
 * Holds the servlet context of the current thread while OC4J builds its TLD cache.
 */
public class OC4JJspUtil {

  // Contains the HttpApplication, OC4J's ServletContext
  private static final ThreadLocal<Object> context = new ThreadLocal<Object>();

  /**
   * Must be paired with exitServletContext, or a pooled thread keeps this context and later
   * lookups on that thread use it.
   */
  public static void enterServletContext(Object sc) {
    context.set(sc);
  }

  public static void exitServletContext() {
    context.set(null);
  }

  /**
   * Null when no context was entered on this thread.
   */
  public static Object getServletContext() {
    return context.get();
  }
}
