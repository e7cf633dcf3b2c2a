/*
 * Edits the JSP compiler's loadClass so that any class loader it creates through a SimpleLoader
 * create call has plugins and reload detection switched off. If loadClass is not declared, the
 * NotFoundException leaves process.
 */
package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResinJspCompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("loadClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The match is on the method name and on the class name's suffix only, so a create call on
        // any class ending in SimpleLoader is rewritten. The created loader is kept as the call's
        // result and also passed to both disable calls.
        if ("create".equals(m.getMethodName()) && m.getClassName().endsWith("SimpleLoader")) {
          // disable plugins and reload detection for the created JSP class loader
          m.replace("" +
              "$_ = $proceed($$);" +
              "IntegrationFactory.getInstance().disablePlugins($_);" +
              "IntegrationFactory.getInstance().disableReloadDetection($_);");
        }
      }
    });
  }
}
