/*
 * Rewrites a class that holds a servletContext field so that its getResource(String) first asks
 * the servlet integration whether the requested path is replaced, and answers from the integration
 * when it is. Classes without that field are returned from process unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StaticFileFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      ctClass.getDeclaredField("servletContext");
    } catch(NotFoundException e) {
      // there is no servletContext field (used later) so it's not what we're looking for
      return;
    }

    // Unlike the field probe above, a missing getResource(String) is not caught, so its
    // NotFoundException leaves process.
    CtMethod getResource = ctClass.getDeclaredMethod("getResource", cp.get(new String[] {String.class.getName()}));
    // The declared return type's qualified name is spliced into the injected source, so the
    // replacement value is built by that type's static newResource(URL, boolean) and matches the
    // declared type.
    String resource = getResource.getReturnType().getName();

    // The prefix runs before the original body and falls through to it when the context is not a
    // RebelServletContext or the path is not replaced; a replaced path with no URL returns null
    // instead of the original lookup.
    getResource.insertBefore("" +
        "{" +
        "  if ($0.servletContext instanceof RebelServletContext) {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext sc = (RebelServletContext) $0.servletContext;" +
        "    if (integration.isResourceReplaced(sc, $1)) {" +
        "      URL u = integration.getResource(sc, $1);" +
        "      if (u != null) {" +
        "        return " + resource + ".newResource(u, false);" +
        "      }" +
        "      else {" +
        "        return null;" +
        "      }" +
        "    }" +
        "  }" +
        "}");
  }

}
