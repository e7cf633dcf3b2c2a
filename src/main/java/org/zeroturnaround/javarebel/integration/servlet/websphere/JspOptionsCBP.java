/*
 * Rewrites the JSP options class so that its reload getters ignore the configured values.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspOptionsCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // The boolean field only marks the class as processed; a second pass hits
      // DuplicateMemberException and returns before any body is replaced again.
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    // check jsps for changes every second
    try {
      CtMethod m = ctClass.getDeclaredMethod("getReloadInterval");
      // setBody discards the original code, so the configured value is never read. A missing
      // getter is skipped without affecting the other two overrides.
      m.setBody("{ return 1000L; }");
    } catch (NotFoundException e) {
    }

    // always enable jsp reloading
    try {
      CtMethod m = ctClass.getDeclaredMethod("isReloadEnabled");
      m.setBody("{ return true; }");
    } catch (NotFoundException e) {
    }

    // track jsp dependencies so they are monitored for changes too
    try {
      CtMethod m = ctClass.getDeclaredMethod("isTrackDependencies");
      m.setBody("{ return true; }");
    } catch (NotFoundException e) {
    }
  }

}
