package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspPropertyGroupCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The __processed field marks the class as done so the bodies are not rewritten again.
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    // check jsps and their dependencies for changes every second
    try {
      // A negative interval would turn the checks off. Each option method is optional, and a
      // missing one is skipped without affecting the other.
      CtMethod m = ctClass.getDeclaredMethod("getDependencyCheckInterval");
      m.setBody("{ return 1000L; }");
    } catch (NotFoundException e) {
    }

    // always recompile changed jsps
    try {
      CtMethod m = ctClass.getDeclaredMethod("isAutoCompile");
      m.setBody("{ return true; }");
    } catch (NotFoundException e) {
    }
  }

}
