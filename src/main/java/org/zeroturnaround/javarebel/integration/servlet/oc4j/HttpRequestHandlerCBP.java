package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Wraps the dispatch of a request to its web application so every request fires the raw, before
 * and finally events.
 */
public class HttpRequestHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Relies on HttpRequestHandler declaring a void doDispatchRequest whose first three parameters
    // are the HttpApplication (OC4J's ServletContext, as HttpApplicationCBP registers it), the
    // request and the response.
    CtMethod m = ctClass.getDeclaredMethod("doDispatchRequest");

    String methodName = "__" + m.getName();

    // The original body is kept under a "__" name and called with the same arguments.
    CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
    ctClass.addMethod(copyMethod);

    // When a raw-request handler takes the request, the original body never runs.
    m.setBody("{" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  RebelServletContext __sc = (RebelServletContext) $1;" +
      "  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);" +
      "  if (__raw)" +
      "    return;" +
      "  __ri.fireBeforeRequest(__sc);" +
      "  try {" +
      "    " + methodName + "($$);" +
      "  }" +
      "  finally {" +
      "    __ri.fireRequestFinally(__sc);" +
      "  }" +
    "}");
  }
}
