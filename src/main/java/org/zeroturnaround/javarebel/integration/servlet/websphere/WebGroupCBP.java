/*
 * Patches stripURL(String, boolean) to return null at once when its string argument is null, so
 * the original body never runs with a null; a class without that method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebGroupCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass[] arguments = new CtClass[]{cp.get(String.class.getName()), CtClass.booleanType};
    try {
      CtMethod m = ctClass.getDeclaredMethod("stripURL", arguments);
      m.insertBefore("  if($1 == null)" +
        "    return null;");
    }
    catch (NotFoundException e) {
      // method not present, nothing to patch
    }
  }
}
