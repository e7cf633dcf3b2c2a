/*
 * Patches a servlet output stream class in one of two ways, chosen by whether it declares a field
 * named co. process always adds the RebelOutputStream interface and a manager field. With co
 * present, setInjectionManager only forwards the manager to co. Otherwise patchDirect adds a
 * storing setter and wraps writeStream, write(int) and write(byte[],int,int) as
 * ChunkOutputWrapperCBP does.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public final class ServletOutputStreamImplCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.io");
        cp.importPackage("javax.servlet");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.http");

        ctClass.addInterface(cp.get((rebelOutputStreamClass == null ? (rebelOutputStreamClass = classForName("org.zeroturnaround.javarebel.integration.http.RebelOutputStream")) : rebelOutputStreamClass).getName()));
        // The snippets that patchDirect compiles read this field, so it has to exist before that
        // branch runs.
        ctClass.addField(CtField.make("private InjectionManager jrInjectionManager = null;", ctClass));

        try {
            // getDeclaredField sees only fields declared on this class, not inherited ones; its
            // NotFoundException selects the direct patch.
            CtField fld = ctClass.getDeclaredField("co");
            patchChunkOutputWrapper(fld, cp, ctClass);
        } catch (NotFoundException e) {
            patchDirect(cp, ctClass);
        }
    }

    /**
     * The cast is checked only when the setter runs, so co must then be non-null and implement
     * RebelOutputStream, or the call fails with a NullPointerException or ClassCastException.
     */
    private void patchChunkOutputWrapper(CtField fld, ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // Delegates to the wrapped "co" stream, which is patched to be a RebelOutputStream
        ctClass.addMethod(CtMethod.make(
            "public void setInjectionManager(InjectionManager injection) {" +
            "   RebelOutputStream jrCo = (RebelOutputStream) co;" +
            "   jrCo.setInjectionManager(injection);" +
            " }", ctClass));
    }

    private void patchDirect(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        ctClass.addMethod(CtMethod.make(
            "public void setInjectionManager(InjectionManager injection) {" +
            "  jrInjectionManager = injection;" +
            "}", ctClass));

        CtMethod ctMethod;

        // writeStream(InputStream ins, int len);
        ctMethod = ctClass.getDeclaredMethod("writeStream", cp.get(new String[] {InputStream.class.getName(), "int" }));
        // The stream is swapped for the manager's proxy before the original body reads from it.
        ctMethod.insertBefore(
            "{" +
            "  if (jrInjectionManager != null) {" +
            "    $1 = jrInjectionManager.getProxy($1);" +
            "  }" +
            "}");

        ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[] {"int"}));
        // Copied before setBody so the rewritten write(int) can delegate to the original under the
        // name __write.
        ctClass.addMethod(CtNewMethod.copy(ctMethod, "__" + ctMethod.getName(), ctClass, null));
        // With a manager set, only the bytes it returns are written, each sign-extended by the
        // cast (byte 0x80 arrives as -128), and a null result writes nothing; without a manager
        // the original runs.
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

        // Unguarded lookup: a class lacking this overload fails process with NotFoundException.
        ctMethod = ctClass.getDeclaredMethod("write", cp.get(new String[] {byte[].class.getName(), "int", "int"}));
        // A replacement array is written from 0 to its end, e.g. an 8-byte result becomes write(b,
        // 0, 8).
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

    /**
     * Null until the first process call resolves RebelOutputStream into it.
     */
    static Class rebelOutputStreamClass;

    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
