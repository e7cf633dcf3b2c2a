/*
 * Patches addWebApplication so that each call it makes to processException is followed by an error
 * log entry carrying that call's first argument. A marker field keeps the patch from being applied
 * twice, and a class lacking the method is left untouched.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebGroupImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Adding the marker throws DuplicateMemberException if the class was already processed,
      // which ends this pass.
      ctClass.addField(CtField.make("private boolean __processed;", ctClass));
    } catch(DuplicateMemberException e) {
      return;
    }

    try {
      // Lets the injected source refer to LoggerFactory without its package name.
      cp.importPackage("org.zeroturnaround.javarebel");
      CtMethod m = ctClass.getDeclaredMethod("addWebApplication");
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("processException".equals(m.getMethodName())) {
            // $_ = $proceed($$) keeps the original call and its result, so logging happens only
            // after processException returns normally.
            m.replace("$_ = $proceed($$);LoggerFactory.getLogger(\"WebSphere\").error(\"Failed to deploy:\", $1);");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // method not present, nothing to patch
    }
  }

}
