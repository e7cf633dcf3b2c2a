// Stand-in for the agent SDK's JavassistClassBytecodeProcessor: turns the bytes into a CtClass, lets the subclass
// change it, and turns it back into bytes.
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.ClassClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = createClassPool(cl, processorClass());
    CtClass ctClass = null;
    try {
      // the given bytes come first; a class read this way counts as unmodified until something changes it
      cp.insertClassPath(new ByteArrayClassPath(className, bytecode));
      ctClass = cp.get(className);
      process(cp, cl, ctClass);
      return ctClass.isModified() ? ctClass.toBytecode() : bytecode;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IllegalStateException(getClass().getName() + " failed on " + className + ": " + e, e);
    }
    finally {
      if (ctClass != null) {
        ctClass.detach();
      }
    }
  }

  /** The class whose loader must see the classes that this processor's source strings name. */
  Class<?> processorClass() {
    return getClass();
  }

  /**
   * A fresh pool (so imports do not leak between classes) that sees the class's loader first, then the
   * processor's classes and the SDK's.
   */
  static ClassPool createClassPool(ClassLoader cl, Class<?> processorClass) {
    ClassPool cp = new ClassPool(null);
    if (cl != null) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    else {
      cp.appendClassPath(new LoaderClassPath(ClassLoader.getSystemClassLoader()));
    }
    cp.appendClassPath(new ClassClassPath(processorClass));
    cp.appendClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
    return cp;
  }
}
