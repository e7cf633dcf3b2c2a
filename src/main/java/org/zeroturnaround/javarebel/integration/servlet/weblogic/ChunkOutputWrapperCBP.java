/*
 * Rewrites a byte output class so that an InjectionManager can intercept streamed input, single
 * bytes, and byte and char array writes. process adds the manager field and its setter and makes
 * the class implement RebelOutputStream. It then patches writeStream, write(int),
 * write(byte[],int,int) and, when declared, write(char[],int,int). Each patch leaves behaviour as
 * before while the manager is null.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * We need to modify ChunkOutputWrapper
 *
 */
public final class ChunkOutputWrapperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.http");

    CtMethod ctMethod;

    ctClass.addField(CtField.make("private InjectionManager jrInjectionManager = null;", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public void setInjectionManager(InjectionManager injection) {" +
        "  jrInjectionManager = injection;" +
        "}", ctClass));

    ctClass.addInterface(cp.get((rebelOutputStreamClass == null ? (rebelOutputStreamClass = classForName("org.zeroturnaround.javarebel.integration.http.RebelOutputStream")) : rebelOutputStreamClass).getName()));


    // writeStream(InputStream ins, int len);
    ctMethod = ctClass.getDeclaredMethod("writeStream", cp.get(new String[] { InputStream.class.getName(), "int" }));
    // The input stream is replaced by whatever getProxy returns before the original body reads it;
    // len is passed on unchanged.
    ctMethod.insertBefore(
        "{" +
        "  if (jrInjectionManager != null) {" +
        "    $1 = jrInjectionManager.getProxy($1);" +
        "  }" +
        "}");

    ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[] {"int"}));
    // The original body is kept as __write before setBody, so the new body calls it instead of
    // recursing.
    ctClass.addMethod(CtNewMethod.copy(ctMethod, "__" + ctMethod.getName(), ctClass, null));
    // Unlike JettyHttpOutputCBP, a non-null manager always takes over: write($1) yields the bytes
    // to emit, and a null result writes nothing. Each byte reaches __write sign-extended, so byte
    // 0xFF arrives as -1.
    ctMethod.setBody(
        "{" +
        "  if (jrInjectionManager != null) {" +
        "    byte[] b = jrInjectionManager.write($1);" +
        "    if (b != null) {" +
        "      for (int i = 0; i < b.length; i++) {" +
        "        __" + ctMethod.getName() + "((int)b[i]);" +
        "      }" +
        "    }" +
        "  } else {" +
        "    __" + ctMethod.getName() + "($$);" +
        "  }" +
        "}");

    ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[] {byte[].class.getName(), "int", "int" }));
    // A replacement byte array is written whole, e.g. a 4-byte result becomes write(b, 0, 4).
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

    // Of the lookups here, only the char[] overload is optional; the other three throw
    // NotFoundException out of process.
    try {
      ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[] { char[].class.getName(), "int", "int" }));
      // A replacement char array is written whole from offset 0, as with the byte overload above.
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
    } catch (NotFoundException e) {
      // The char[] variant may be absent; skip it
    }
  }

  static Class rebelOutputStreamClass;

  /**
   * Class.forName resolves through this class's own loader, so RebelOutputStream must be visible
   * there; a missing class surfaces as NoClassDefFoundError with the lookup failure as cause.
   */
  static Class classForName(final String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
  }
}
