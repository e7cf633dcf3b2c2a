/*
 * Instruments the JSP servlet wrapper, guarded by a __processed marker field so that a second pass
 * returns at once. If _checkForTranslation exists, it is wrapped in WasJspUtil
 * enterFindJspSource/exitFindJspSource calls and unloads the old JSP class loader before
 * prepareForReload. A private __createJspInputSource helper wraps input-source creation in the
 * same enter/exit pair, and initialize is redirected to that helper. Each enter, which takes the
 * wrapper's context, is matched by an exit in a finally block.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

public class AbstractJSPExtensionServletWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel");
    try {
      CtMethod m = ctClass.getDeclaredMethod("_checkForTranslation");
      // Each insertBefore places its code ahead of code inserted earlier. At run time,
      // enterFindJspSource therefore runs first, then the getRealPath call on the input source's
      // relative URL, whose result is discarded.
      m.insertBefore(
          "((RebelServletContext)context).getRealPath(inputSource.getRelativeURL());"
      );
      m.insertBefore(WasJspUtil.class.getName() + ".enterFindJspSource(this.context);");
      // The true argument makes exitFindJspSource run even when _checkForTranslation throws, so it
      // stays paired with the enter call.
      m.insertAfter(WasJspUtil.class.getName() + ".exitFindJspSource();", true);

      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Before prepareForReload, the current target's class loader is unregistered and a class
          // reload is triggered. When getTarget() is null, only the original call runs.
          if ("prepareForReload".equals(m.getMethodName())) {
            m.replace(
                "{" +
                "  if (getTarget() != null) {" +
                "    IntegrationFactory.getInstance().unregisterClassLoader(getTarget().getClass().getClassLoader());" +
                "    ReloaderFactory.getInstance().triggerClassReload();" +
                "  }" +
                "  $_ = $proceed($$);" +
                "}"
            );
          }
        }
      });
    } catch (NotFoundException nf) {
      // _checkForTranslation not present
    }

    ctClass.addMethod(CtNewMethod.make(
        "private com.ibm.wsspi.jsp.resource.JspInputSource __createJspInputSource(String jspPath) {" +
        "  " + WasJspUtil.class.getName() + ".enterFindJspSource(this.context);" +
        "  try {" +
        "    return this.tcontext.getJspInputSourceFactory().createJspInputSource(jspPath);" +
        "  } finally {" +
        "    " + WasJspUtil.class.getName() + ".exitFindJspSource();" +
        "  }" +
        "}", ctClass));

    // Unlike _checkForTranslation, initialize must exist: getDeclaredMethod throws otherwise and
    // process fails. The helper forwards a single String path, so the replaced
    // createJspInputSource call must take exactly one String argument.
    ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createJspInputSource".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  $_ = __createJspInputSource($$);" +
              "}"
          );
        }
      }
    });
  }
}
