/*
 * Instruments an Equinox servlet-context adaptor so that it implements RebelServletContext,
 * registers itself with the servlet integration when constructed, and lets the integration answer
 * resource lookups. The registration is added to each constructor that calls super. getResource,
 * getResourceAsStream, getResourcePaths and getRealPath taking a String each get a prefix that
 * asks the integration whether the path is replaced and, if it is, returns the integration's
 * answer. Otherwise the original body runs, and any of these four methods that is not declared is
 * skipped.
 */
package org.zeroturnaround.javarebel.integration.servlet.liferay;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EquinoxServletContextAdaptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // mark the class as a RebelServletContext
    ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
    
    // add ServletContext registration
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // add callback only in constructors that call super, so it runs once per instance
      if (c.callsSuper()) {
        // insertAfter puts the registration after the constructor body, so the integration
        // receives the instance only once it is fully constructed.
        c.insertAfter(
            "ServletIntegration integration = ServletIntegrationFactory.getInstance();"
            + "integration.registerServletContext((" + RebelServletContext.class.getName() + ") $0);"
          );
      }
    }

    // delegate resource lookups to the servlet integration
    CtClass[] stringParam = cp.get(new String[] { String.class.getName() });

    try {
      // For example, "img/a.png" becomes "/img/a.png" before the lookup, while null is passed on
      // as null.
      ctClass.getDeclaredMethod("getResource", stringParam).insertBefore(""
          + "{"
          + "  if ($0 instanceof RebelServletContext) {"
          + "    String reqPath = $1;"
          + "    if (reqPath != null && !reqPath.startsWith(\"/\"))" // make the path start with a slash
          + "      reqPath = \"/\" + reqPath;"
          + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
          + "    RebelServletContext servletContext = (RebelServletContext) $0;"
          + "    if (integration.isResourceReplaced(servletContext, reqPath))"
          + "      return integration.getResource(servletContext, reqPath);"
          + "  }"
          + "}");
    } catch (NotFoundException e) {}

    try {
      ctClass.getDeclaredMethod("getResourceAsStream", stringParam).insertBefore(""
          + "{"
          + "  if ($0 instanceof RebelServletContext) {"
          + "    String reqPath = $1;"
          + "    if (reqPath != null && !reqPath.startsWith(\"/\"))"
          + "      reqPath = \"/\" + reqPath;"
          + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
          + "    RebelServletContext servletContext = (RebelServletContext) $0;"
          + "    if (integration.isResourceReplaced(servletContext, reqPath))"
          + "      return integration.getResourceAsStream(servletContext, reqPath);"
          + "  }"
          + "}");
    } catch (NotFoundException e) {}

    try {
      // Unlike the two lookups above, getResourcePaths and getRealPath pass the requested path to
      // the integration exactly as given, without adding a leading slash.
      ctClass.getDeclaredMethod("getResourcePaths", stringParam).insertBefore(""
          + "{"
          + "  if ($0 instanceof RebelServletContext) {"
          + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
          + "    RebelServletContext servletContext = (RebelServletContext) $0;"
          + "    if (integration.isResourceReplaced(servletContext, $1))"
          + "      return integration.getResourcePaths(servletContext, $1);"
          + "  }"
          + "}");
    } catch (NotFoundException e) {}

    try {
      ctClass.getDeclaredMethod("getRealPath", stringParam).insertBefore(""
          + "{"
          + "  if ($0 instanceof RebelServletContext) {"
          + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
          + "    RebelServletContext servletContext = (RebelServletContext) $0;"
          + "    if (integration.isResourceReplaced(servletContext, $1))"
          + "      return integration.getRealPath(servletContext, $1);"
          + "  }"
          + "}");
    } catch (NotFoundException e) {}
  }

}
