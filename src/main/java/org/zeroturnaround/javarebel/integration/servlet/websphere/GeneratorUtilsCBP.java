/*
 * Changes generateDependencyList so that paths containing "#" bypass the container calls.
 * getRealPath then yields the text after the first "#", and getRealTimeStamp yields the
 * last-modified time of the file at that text. Paths without "#" keep the original calls. A
 * __processed marker field makes a second pass return immediately.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GeneratorUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    ctClass.getDeclaredMethod("generateDependencyList").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getRealPath".equals(m.getMethodName())) {
          // Example: "/a.jsp#/work/a.jsp" gives "/work/a.jsp". Only the first "#" splits the path,
          // so any later "#" stays in the result.
          m.replace(
              "String s = $1;" +
              "int i = s.indexOf(\"#\");" +
              "if (i != -1) {" +
              "  $_ = s.substring(i + 1, s.length());" +
              "}" +
              "else {" +
              "  $_ = $proceed($$);" +
              "}"
          );
        } else if ("getRealTimeStamp".equals(m.getMethodName())) {
          // File.lastModified returns 0 for a missing file, so a vanished dependency yields
          // timestamp 0 rather than an exception.
          m.replace(
              "String s = $1;" +
              "int i = s.indexOf(\"#\");" +
              "if (i != -1) {" +
              "  $_ = new java.io.File(s.substring(i + 1, s.length())).lastModified();" +
              "}" +
              "else {" +
              "  $_ = $proceed($$);" +
              "}"
          );
        }
      }
    });
  }
}
