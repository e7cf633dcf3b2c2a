/*
 * Patches the JSP servlet wrapper class in two independent steps; each step is skipped silently
 * when its method is absent.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

// Routes JSP input source creation in `initialize` through WasJspUtil.
public class JSPExtensionServletWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      CtMethod m = ctClass.getDeclaredMethod("checkForTranslation");
      // The inserted call's result is discarded. It only makes the context run getRealPath on the
      // input source's relative URL before the original checkForTranslation body runs.
      m.insertBefore("context.getRealPath(inputSource.getRelativeURL());");
    } catch (NotFoundException ignore) {
    }

    try {
      CtMethod initializeMethod = ctClass.getDeclaredMethod("initialize");
      // The helper places the factory call between enterFindJspSource and exitFindJspSource. The
      // finally block runs the exit call even when creation throws, so the two calls stay paired.
      // The helper is added only when initialize exists, because the lookup above throws first.
      ctClass.addMethod(CtNewMethod.make(
        "private com.ibm.wsspi.jsp.resource.JspInputSource __createJspInputSource(String jspPath) {" +
        "  " + WasJspUtil.class.getName() + ".enterFindJspSource(this.context);" +
        "  try {" +
        "    return this.tcontext.getJspInputSourceFactory().createJspInputSource(jspPath);" +
        "  } finally {" +
        "    " + WasJspUtil.class.getName() + ".exitFindJspSource();" +
        "  }" +
        "}", ctClass));
      // Each createJspInputSource call in initialize is replaced by a call to the helper; $$
      // passes the original arguments and $_ receives the helper's result.
      initializeMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createJspInputSource".equals(m.getMethodName())) {
            m.replace("{" +
              "  $_ = __createJspInputSource($$);" +
              "}");
          }
        }
      });
    } catch (NotFoundException ignore) {
    }
  }
}
