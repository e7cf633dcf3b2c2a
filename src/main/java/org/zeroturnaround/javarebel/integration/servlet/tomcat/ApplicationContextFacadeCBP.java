package org.zeroturnaround.javarebel.integration.servlet.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationContextFacadeCBP extends JavassistClassBytecodeProcessor {
  /**
   * Both class references are cached on first use; null means not yet loaded, so each name is
   * resolved at most once unless two threads race.
   */
  static Class rebelServletContextFacadeClass = null;
  static Class rebelServletContextClass = null;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get((rebelServletContextFacadeClass == null ? rebelServletContextFacadeClass = loadClass("org.zeroturnaround.javarebel.integration.servlet.RebelServletContextFacade") : rebelServletContextFacadeClass).getName()));
    // The generated __getContext casts the class's own field named context to RebelServletContext.
    // It compiles only if the processed class declares a context field, and it throws
    // ClassCastException at runtime if that field's object does not implement RebelServletContext.
    ctClass.addMethod(CtNewMethod.make(
        "public "+(rebelServletContextClass == null? rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext"): rebelServletContextClass).getName()+" "+"__getContext"+"() {" +
        "  return ("+(rebelServletContextClass == null? rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext"): rebelServletContextClass).getName()+") context;" +
        "}",
      ctClass));
  }

  // Resolves a class by name, turning a missing class into a NoClassDefFoundError
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // initCause returns Throwable, hence the cast; the ClassNotFoundException stays attached as
      // the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
