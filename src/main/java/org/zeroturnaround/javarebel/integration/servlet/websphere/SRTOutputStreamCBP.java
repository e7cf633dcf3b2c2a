/*
 * Gives a servlet output stream class a jrInjectionManager field, a setter for it and the
 * RebelOutputStream interface, then rewrites its write overloads so output passes through the
 * manager whenever one is set. Adding the field comes first and doubles as a guard against
 * patching the same class twice. The later method bodies reference that field. While the manager
 * stays null, every patched write behaves as before.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the output stream a RebelOutputStream whose written data passes
 * through an InjectionManager when one is set.
 */
public final class SRTOutputStreamCBP extends JavassistClassBytecodeProcessor {

  /**
   * Loaded on the first process call and reused afterwards.
   */
  static Class rebelOutputStreamClass;
  
  public void process(
      ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.http");
    try {
      // If the field already exists, the class has been processed, so nothing else is changed.
      ctClass.addField(CtField.make("private InjectionManager jrInjectionManager = null;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    // The interface is loaded in this class loader, and its name is then used to fetch the
    // matching CtClass from the pool.
    ctClass.addInterface(cp.get((rebelOutputStreamClass == null ? (rebelOutputStreamClass = loadClass("org.zeroturnaround.javarebel.integration.http.RebelOutputStream"))
        : rebelOutputStreamClass).getName()));
    patchDirect(cp, ctClass);
  }

  private void patchDirect(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtMethod.make("public void setInjectionManager(InjectionManager injection) {" +
      " jrInjectionManager = injection;" +
      "}", ctClass));
    // Keep the original write(int) as __write so the new body can delegate to it
    CtMethod origMethod = ctClass.getDeclaredMethod("write", new CtClass[] { cp.get("int") });
    // The copy must exist before setBody, so that __write still holds the original body and the
    // new body does not call itself.
    ctClass.addMethod(CtNewMethod.copy(
        origMethod, "__" + origMethod.getName(), ctClass, null));
      
    // Each byte the manager returns is written separately, so for input 65 a result of {65,66}
    // gives two __write calls. A null result writes nothing.
    origMethod.setBody("{" +
      " if (jrInjectionManager != null) {" +
      "   byte[] b = jrInjectionManager.write($1);" +
      "   if (b != null) {" +
      "     for (int i = 0; i < b.length; i++) {" +
      "       __" + origMethod.getName() + "((int)b[i]);" +
      "     }" +
      "   }" +
      " } else {" +
      "   __" + origMethod.getName() + "($$);" +
      " }" +
      "}");
    
    Class cls = byte[].class;
    // Unlike the char[] and String overloads, this lookup is not guarded. If it is missing,
    // process fails after the field, interface and write(int) have already been changed.
    origMethod = ctClass.getDeclaredMethod("write", new CtClass[] { cp.get(cls.getName()), cp.get("int"), cp.get("int") });
    // A non-null result replaces the arguments with the whole array. For example, write(buf, 5, 3)
    // becomes write(b, 0, 10) for a 10-byte b before the original body runs.
    origMethod.insertBefore("{" +
      " if (jrInjectionManager != null) {" +
      "   byte[] b = jrInjectionManager.write($$);" +
      "   if (b != null) {" +
      "     $1 = b;" +
      "     $2 = 0;" +
      "     $3 = b.length;" +
      "   }" +
      " }" +
      "}");

    // This overload may be absent; any exception simply skips it.
    try {
      cls = char[].class;
      origMethod = ctClass.getDeclaredMethod("write", new CtClass[] { cp.get(cls.getName()), cp.get("int"), cp.get("int") });
      origMethod.insertBefore("{" +
        " if (jrInjectionManager != null) {" +
        "   char[] b = jrInjectionManager.write($$);" +
        "   if (b != null) {" +
        "     $1 = b;" +
        "     $2 = 0;" +
        "     $3 = b.length;" +
        "   }" +
        " }" +
        "}");
    } catch (Exception ex) {}

    // The String overload is handled the same way, with length() taken from the returned string.
    try {
      cls = String.class;
      origMethod = ctClass.getDeclaredMethod("write", new CtClass[] { cp.get(cls.getName()), cp.get("int"), cp.get("int") });
      origMethod.insertBefore("{" +
        " if (jrInjectionManager != null) {" +
        "   String b = jrInjectionManager.write($$);" +
        "   if (b != null) {" +
        "     $1 = b;" +
        "     $2 = 0;" +
        "     $3 = b.length();" +
        "   }" +
        " }" +
        "}");
    } catch (Exception ex) {}
  }

  /**
   * A missing class is reported as NoClassDefFoundError, with the ClassNotFoundException kept as
   * its cause.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException x) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
    }
  }
}
