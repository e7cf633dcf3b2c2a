/*
 * Adds trace logging to WebLogic's tag file tag info class. initInstance logs, with a stack trace,
 * any implementation instance not yet in _tagFileInfoMap, getTagInfoInstances logs its argument
 * and result, and each remove(Object) call inside checkValid logs the removed key with a stack
 * trace. A failure such as a missing method is traced and stops the remaining edits.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TagFileTagInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // The stack trace shows which caller first initializes each instance.
      ctClass.getDeclaredMethod("initInstance").insertBefore(
             "if (this._implInstance != null && !_tagFileInfoMap.containsKey(this._implInstance)) {" +
             "  LoggerFactory.getInstance().trace(\"init TagFileTagInfo \" + this._implInstance, new Exception());" +
      "}");

      ctClass.getDeclaredMethod("getTagInfoInstances").insertAfter(
             "LoggerFactory.getInstance().trace(\"getTagInfoInstances \" + $1 + \" \" + $_);");

      ctClass.getDeclaredMethod("checkValid").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          //TODO: store and print identity hashcode as well
          if ("remove".equals(m.getMethodName()) && "(Ljava/lang/Object;)Ljava/lang/Object;".equals(m.getSignature())) {
            // The original call runs first and its result stays in $_, so checkValid returns and
            // behaves as before.
            m.replace("$_ = $proceed($$);" +
                "LoggerFactory.getInstance().trace(\"checkValid remove \" + $1, new RuntimeException());");
          }
        }
      });
    } catch (Exception e) {
      LoggerFactory.getInstance().trace(e.getMessage(), e);
    }
  } 
}
