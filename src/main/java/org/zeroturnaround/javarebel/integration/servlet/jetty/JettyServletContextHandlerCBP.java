/*
 * Rewrites the servlet context handler class so that, after its inner startContext call returns,
 * the path specs of all servlet mappings are joined with '|' and stored as the servletMappings
 * init parameter. When the Jetty ContextHandler class declares no setInitParameter, a private one
 * that writes into getInitParams() is added first, so the generated code compiles either way.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JettyServletContextHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {

    // Lets the generated source below name ServletMapping without its package.
    cp.importPackage("org.eclipse.jetty.servlet");

    CtClass contextHandler = cp.get("org.eclipse.jetty.server.handler.ContextHandler");
    if (!JavassistUtil.hasDeclaredMethod(contextHandler, "setInitParameter")) {
      // ContextHandler lacks setInitParameter, add one backed by the init params
      ctClass.addMethod(CtMethod.make(
          "private String setInitParameter(String name, String value) {"+
          "  return (String) getInitParams().put(name, value);" +
          "}", ctClass));
    }

    // Example: mappings with specs /a and /b, then /c, give "/a|/b|/c"; a null handler or a null
    // mapping array leaves the parameter unset.
    ctClass.addMethod(CtMethod.make(
    "private void jrPublishServletMappings() {" +
    "  if (_servletHandler == null)" +
    "    return;" +
    "  ServletMapping[] mappings = _servletHandler.getServletMappings();" +
    "  if (mappings == null)" +
    "    return;" +
    "  StringBuilder sb = new StringBuilder();" +
    "  for (int i = 0; i < mappings.length; i++) {" +
    "    String[] specs = mappings[i].getPathSpecs();" +
    "    for (int j = 0; j < specs.length; j++) {" +
    "      if (sb.length() != 0)" +
    "        sb.append('|');" +
    "      sb.append(specs[j]);" +
    "    }" +
    "  }" +
    "  setInitParameter(\"servletMappings\", sb.toString());" +
    "}", ctClass));
      
    ctClass.getDeclaredMethod("startContext").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only nested calls named startContext are wrapped; the original result is kept in $_ and
        // the mappings are published after that call returns.
        if ("startContext".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);jrPublishServletMappings();");
        }
      }
    });
  }

}
