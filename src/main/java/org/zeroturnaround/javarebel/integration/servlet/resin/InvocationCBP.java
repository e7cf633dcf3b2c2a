/*
 * Replaces the body of a Resin Invocation's service(ServletRequest, ServletResponse) so that each
 * top-level request is reported to the request integration, and nested calls go straight to the
 * original code. If the class declares service, the original is kept as a renamed copy. Otherwise
 * a new service method is added that delegates to super.service. A per-thread marker or, where
 * Resin has SubInvocation, a type check chooses which calls skip the events. The web application
 * is read from _webApp, or from _application when the class declares that field.
 */
package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InvocationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    String application = "_webApp";
    try {
      String resin30 = "_application";
      // This probe only checks that the field exists; when it is absent, the NotFoundException
      // keeps the default _webApp.
      ctClass.getDeclaredField(resin30);
      application = resin30;
    } catch (NotFoundException e) {}

    // field to keep track of current invocation
    ctClass.addField(CtField.make(
        "private static final ThreadLocal __jrInvoking = new ThreadLocal();", ctClass));

    String superService = "super.service";
    CtMethod service = null;
    try {
      service = ctClass.getDeclaredMethod("service", cp.get(new String[]{
          "javax.servlet.ServletRequest", "javax.servlet.ServletResponse"
      }));
      // original service method will be overwritten so to proceed with orig we'll need a copy
      superService = "__jr" + service.getName();
      // The copy is named "__jr" plus the method name, which gives __jrservice. The rewritten body
      // calls this copy to run the original logic.
      ctClass.addMethod(CtNewMethod.copy(service, superService, ctClass, null));
    } catch (NotFoundException e) {
      // the class does not declare service itself, so add one whose body
      // is replaced below and delegates to super.service
      service = CtNewMethod.make("public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) {}", ctClass);
      ctClass.addMethod(service);
    }
    // The guard is chosen once, when the class is processed, by whether the class pool can find
    // SubInvocation.
    boolean hasSubInvocation = cp.getOrNull("com.caucho.server.dispatch.SubInvocation") != null;

    String fragment = "";
    if (hasSubInvocation) {
      // sub-invocation calls are passed through
      fragment = "  if ($0 instanceof com.caucho.server.dispatch.SubInvocation) {" +
      "    "+superService+"($$);" +
      "    return;" +
      "  }";
    } else {
      // nested invocations on the same thread are passed through
      fragment = "  if (__jrInvoking.get() != null) {" +
        "    "+superService+"($$);" +
        "    return;" +
      "  }";
    }

    // If fireRawRequest returns true, the request counts as handled, and neither the original
    // service nor the before or finally events run. Both events fire with the web application's
    // class loader as the context loader and restore it afterwards. The marker is cleared, and
    // fireRequestFinally still fires, even when the original service throws.
    service.setBody("{" +
      fragment +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  RebelServletContext __sc = (RebelServletContext) "+application+";" +
      "  if (__ri.fireRawRequest(__sc, $1, $2))" +
      "    return;" +
      "  ContextLClassLoaderSwapper classLoaderSwapper = new ContextLClassLoaderSwapper("+application+".getClassLoader());" +
      "  try {" +
      "    classLoaderSwapper.swap();" +
      "    __ri.fireBeforeRequest(__sc);" +
      "  }" +
      "  finally {" +
      "    classLoaderSwapper.restore();" +
      "  }" +
      "  try {" +
      "    __jrInvoking.set(Boolean.TRUE);" +
      "    "+superService+"($$);" +
      "  }" +
      "  finally {" +
      "    __jrInvoking.set(null);" +
      "    try {" +
      "      classLoaderSwapper.swap();" +
      "      __ri.fireRequestFinally(__sc);" +
      "    }" +
      "    finally {" +
      "      classLoaderSwapper.restore();" +
      "    }" +
      "  }" +
      "}");
  }

}
