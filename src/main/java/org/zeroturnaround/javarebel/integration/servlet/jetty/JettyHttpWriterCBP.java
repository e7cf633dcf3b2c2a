/*
 * Applies the same injection scheme to a character writer. process makes the class implement
 * RebelWriter and adds a manager field that starts at null, then patchDirect adds
 * setInjectionManager and wraps write(char[],int,int) only. With no manager set, that method runs
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyHttpWriterCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.http");

    ctClass.addInterface(cp.get((rebelWriterClass == null ? (rebelWriterClass = classForName("org.zeroturnaround.javarebel.integration.http.RebelWriter")) : rebelWriterClass).getName()));
    ctClass.addField(CtField.make("private InjectionManager jrInjectionManager = null;", ctClass));

    patchDirect(cp, ctClass);
  }

  private void patchDirect(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod ctMethod;
    ctClass.addMethod(CtMethod.make(
        "public void setInjectionManager(InjectionManager injection) {" +
        "  jrInjectionManager = injection;" +
        "}", ctClass));

    // The lookup is not guarded, so a class without write(char[],int,int) makes process throw
    // NotFoundException.
    ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[]{char[].class.getName(), "int", "int"}));
    // When the manager returns a replacement char array, it is written whole from offset 0, e.g. a
    // 5-char result becomes write(b, 0, 5).
    ctMethod.insertBefore(
        "{" +
        "  if (jrInjectionManager != null) {" +
        "    char[] b = jrInjectionManager.write($$);" +
        "    if (b != null) {" +
        "      $1 = b;" +
        "      $2 = 0;" +
        "      $3 = b.length;" +
        "    }" +
        "  }" +
        "}");
  }

  /**
   * Stays null until the first process call resolves RebelWriter into it.
   */
  static Class rebelWriterClass;

  /**
   * Caches nothing itself; the caller stores the result in a static field on first use.
   */
  static Class classForName(final String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
  }

}
