/*
 * Instruments a JSP stub's page compile method. After each setWebAppProjectFeature call inside it,
 * the feature fetched from that call's first argument is given the stub's context as a
 * RebelServletContext, provided it is a JrWebAppProjectFeature. Both the feature interface and the
 * compile method are found by trying one name and falling back to another.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JavelinxJSPStubCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String type;
    // Only the first name is probed in the class pool; the fallback name is not checked here and
    // must resolve when the replacement source is compiled.
    try {
      type = "com.bea.compiler.jsp.IWebAppProjectFeature";
      cp.get(type);
    }
    catch (NotFoundException e) {
      type = "weblogic.jsp.compiler.jsp.IWebAppProjectFeature";
    }
    final String projectFeatureClass = type;

    // compilePage0 is preferred; if neither name is declared, the second lookup throws
    // NotFoundException out of process.
    CtMethod compilePage = null;
    try {
      compilePage = ctClass.getDeclaredMethod("compilePage0");
    }
    catch (NotFoundException e) {
      compilePage = ctClass.getDeclaredMethod("compilePage");
    }

    compilePage.instrument(
      new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          if ("setWebAppProjectFeature".equals(m.getMethodName())) {
            // $proceed($$) keeps the original call and stores its result in $_. The unqualified
            // getContext() resolves against the instrumented stub class, whose method contains the
            // call.
            m.replace(
              "{" +
              "  " + "$_ = $proceed($$);" +
              "  " + "Object o = $1.getFeature(" + projectFeatureClass + ".class);" +
              "  " + "if (o instanceof " + JrWebAppProjectFeature.class.getName() + ") {" +
              "    " + JrWebAppProjectFeature.class.getName() + " sch = (" + JrWebAppProjectFeature.class.getName() + ") o;" +
              "    " + "sch.__setServletContext((" + RebelServletContext.class.getName() + ") getContext());" +
              "  " + "}" +
              "}");
          }
        }
      }
    );
  }
}
