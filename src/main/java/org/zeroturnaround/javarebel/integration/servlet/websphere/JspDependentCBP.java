/*
 * Rewrites the JSP dependency class so a dependency path can carry a local file path after a '#'.
 * When such a path is present, it takes over the server's path lookups.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspDependentCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // The new field also serves as a marker: if it already exists the class was processed, and
      // returning keeps the constructors and methods from being patched twice.
      ctClass.addField(CtField.make("private String rebelFilePath;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    // Initialize
    //   - check that the path contains '#'
    //   - drop the part before '#' -> to shorten the reference
    //   - save the part after '#' to rebelFilePath
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Only constructors that call super are patched, so a constructor that delegates through
      // this(...) does not run the code twice. For example, 'a/b.jsp#/src/b.jsp' leaves
      // dependentFilePath as '#/src/b.jsp' and rebelFilePath as '/src/b.jsp'. A path without '#'
      // is kept as it is, and rebelFilePath stays null.
      if (c.callsSuper()) {
        c.insertAfter(
          "int i = this.dependentFilePath.indexOf(\"#\");" +
          "if (i != -1) {" +
          "  String s = this.dependentFilePath;" +
          "  this.dependentFilePath = s.substring(i);" +
          "  rebelFilePath = s.substring(i + 1, s.length());" +
          "}");
      }
    }

    // Add instrumentation to methods that call getRealPath.
    // If rebelFilePath is not null, we will just use it as filepath
    processMethod(ctClass.getDeclaredMethod("isOutdated"));
    processMethod(ctClass.getDeclaredMethod("getTimestamp"));
  }

  /**
   * When rebelFilePath is set, each getRealPath call in the method yields that path and each
   * getModuleContainer call yields null. Otherwise $proceed makes the original call with the
   * original arguments.
   */
  private static void processMethod(CtMethod m) throws CannotCompileException {
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getRealPath".equals(m.getMethodName())) {
          m.replace(
            "if (rebelFilePath != null) " +
            " $_ = rebelFilePath;" +
            "else " +
            " $_ = $proceed($$);");
        } else if ("getModuleContainer".equals(m.getMethodName())) {
          m.replace(
            "if (rebelFilePath != null) " +
            " $_ = null;" +
            "else " +
            " $_ = $proceed($$);");
        }
      }
    });
  }

}
