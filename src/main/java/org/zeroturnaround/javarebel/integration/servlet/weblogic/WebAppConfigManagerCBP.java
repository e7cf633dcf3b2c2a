/*
 * Makes WebLogic's web app configuration treat resources as due for reload. In
 * getResourceReloadCheckSecs, calls to HttpServer.isProductionModeEnabled read as false, and while
 * the current thread has JSP changes the method returns 0 before its own logic.
 * shouldReloadResource returns true in that same case. Each method is edited only if present,
 * independently of the other.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebAppConfigManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("getResourceReloadCheckSecs");
           
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only this call is replaced; the rest of the method runs as if production mode were
          // off.
          if (m.getClassName().equals("weblogic.servlet.internal.HttpServer") && m.getMethodName().equals("isProductionModeEnabled")) {
            m.replace("{ $_ = false; }");
          }
        }
      });
      
      // Short-circuits before the original logic when this thread has changes: 0 seconds, so
      // resources are checked at once.
      m.insertBefore("{" +
          "  if (" + JspUpdateUtil.class.getName() + ".hasChanges()) " +
          "    return 0;" +
      "}");

    } catch (NotFoundException nfe) {
      // silently ignore, method not present
    }

    try {
      // The check runs ahead of WebLogic's own test, which still decides the result when this
      // thread has made no changes.
      CtMethod m = ctClass.getDeclaredMethod("shouldReloadResource");
      m.insertBefore("{" +
          "  if (" + JspUpdateUtil.class.getName() + ".hasChanges()) " +
          "    return true;" +
      "}");
    } catch (NotFoundException nfe) {
      // silently ignore, method not present
    } 
  }
}
