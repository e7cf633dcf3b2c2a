/*
 * Rewrites a servlet output class so that an InjectionManager can swap the bytes passing through
 * its write methods. process makes the class implement RebelOutputStream and adds a manager field
 * that starts at null. patchDirect then adds setInjectionManager and wraps write(int),
 * write(byte[]) when it is declared, and write(byte[],int,int). Until a non-null manager is set,
 * each patched method writes what the caller passed.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyHttpOutputCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The source strings compiled below name InjectionManager and other types without packages, so
    // these imports must be in place before any snippet is compiled.
    cp.importPackage("java.io");
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.http");

    // RebelOutputStream is resolved once and kept in the static field; only its name is used to
    // fetch the matching CtClass from the pool.
    ctClass.addInterface(cp.get((rebelOutputStreamClass == null ? (rebelOutputStreamClass = classForName("org.zeroturnaround.javarebel.integration.http.RebelOutputStream")) : rebelOutputStreamClass).getName()));
    ctClass.addField(CtField.make("private InjectionManager jrInjectionManager = null;", ctClass));

    patchDirect(cp, ctClass);
  }

  private void patchDirect(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod ctMethod;

    ctClass.addMethod(CtMethod.make(
        "public void setInjectionManager(InjectionManager injection) {" +
        "  jrInjectionManager = injection;" +
        "}", ctClass));

    ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[]{"int"}));
    // The original body is kept as __write before setBody replaces it, so the new body can still
    // reach it without calling itself.
    ctClass.addMethod(CtNewMethod.copy(ctMethod, "__" + ctMethod.getName(), ctClass, null));
    // If the manager maps the int to a char array, each char is written through __write and the
    // passed value is dropped, so a two-char result means two original writes; a null result falls
    // through to one original write.
    ctMethod.setBody(
        "{" +
        "  if (jrInjectionManager != null) {" +
        "    char[] b = jrInjectionManager.writeChar($1);" +
        "    if (b != null) {" +
        "      for (int i = 0; i < b.length; i++) {" +
        "        __" + ctMethod.getName() + "(b[i]);" +
        "      }" +
        "      return; " +
        "    }" +
        "  } " +
        "  __" + ctMethod.getName() + "($$);" +
        "}");

    // This class may not declare write(byte[]); the NotFoundException is ignored so the remaining
    // overloads still get patched.
    try {
      ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[]{byte[].class.getName()}));
      ctMethod.insertBefore(
          "{" +
          "  if (jrInjectionManager != null) {" +
          "    byte[] b = jrInjectionManager.write($1, 0, $1.length);" +
          "    if (b != null) {" +
          "      $1 = b;" +
          "    }" +
          "  }" +
          "}");
    } catch (NotFoundException ignored) {}

    ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[]{byte[].class.getName(), "int", "int"}));
    // A replacement array is written whole: offset becomes 0 and length b.length, so a 10-byte
    // result is written as write(b, 0, 10) whatever range the caller asked for.
    ctMethod.insertBefore(
        "{" +
        "  if (jrInjectionManager != null) {" +
        "    byte[] b = jrInjectionManager.write($$);" +
        "    if (b != null) {" +
        "      $1 = b;" +
        "      $2 = 0;" +
        "      $3 = b.length;" +
        "    }" +
        "  }" +
        "}");
  }

  static Class rebelOutputStreamClass;

  /**
   * Lazily resolves the class cached in the static field; a missing class becomes a
   * NoClassDefFoundError carrying the original cause.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // initCause returns Throwable, so the cast is needed to throw it as a NoClassDefFoundError.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
