/*
 * Uses Javassist to rewrite getJavaFileForOutput so that a Map lookup on its _classesMap field
 * never yields null. A missing entry is created as an empty CopyOnWriteArrayList, stored under the
 * same key and returned to the original code.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeblogicJavaFileManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected source name CopyOnWriteArrayList without a package.
    cp.importPackage("java.util.concurrent");
    ctClass.getDeclaredMethod("getJavaFileForOutput").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls to java.util.Map.get are replaced. The $0 check inside the replacement limits
        // the default to lookups on _classesMap, so gets on other maps keep their null result.
        if ("get".equals(m.getMethodName()) && Map.class.getName().equals(m.getClassName())) {
          m.replace(
              "$_ = $proceed($$);" +
              "if ($_ == null && " +
              "    $0 == this._classesMap) {" +
              "  $_ = new CopyOnWriteArrayList();" +
              "  this._classesMap.put($1, $_);" +
              "}"
          );
        }
      }
    });
  }
}
