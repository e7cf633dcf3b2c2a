// Stand-in for the agent SDK's JavassistUtil: small look-ups on Javassist classes.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class JavassistUtil {

  /** Whether the class itself declares a method of that name. */
  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(methodName)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the class itself declares that method with these parameter types (class names). */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] paramTypes) {
    try {
      ctClass.getDeclaredMethod(methodName, cp.get(paramTypes));
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  /** Imports the class's own package and the packages of the classes it refers to. */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    Set<String> packages = new HashSet<String>();
    packages.add(ctClass.getPackageName());
    Collection<String> refs = ctClass.getRefClasses();
    if (refs != null) {
      for (String name : refs) {
        if (name.startsWith("[")) {
          continue;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
          packages.add(name.substring(0, dot));
        }
      }
    }
    for (String p : packages) {
      if (p != null && p.length() > 0) {
        cp.importPackage(p);
      }
    }
  }

  /** Whether the class (or a superclass) implements the interface, directly or through other interfaces. */
  public static boolean implementsInterface(CtClass ctClass, String interfaceName) {
    Set<String> seen = new HashSet<String>();
    return implementsInterface(ctClass, interfaceName, seen);
  }

  private static boolean implementsInterface(CtClass c, String interfaceName, Set<String> seen) {
    if (c == null || !seen.add(c.getName())) {
      return false;
    }
    if (c.isInterface() && c.getName().equals(interfaceName)) {
      return true;
    }
    try {
      String[] names = c.getClassFile2().getInterfaces();
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(interfaceName)) {
          return true;
        }
      }
      ClassPool cp = c.getClassPool();
      for (int i = 0; i < names.length; i++) {
        if (implementsInterface(cp.getOrNull(names[i]), interfaceName, seen)) {
          return true;
        }
      }
      String superName = c.getClassFile2().getSuperclass();
      return superName != null && !c.isInterface() && implementsInterface(cp.getOrNull(superName), interfaceName, seen);
    }
    catch (RuntimeException e) {
      return false;
    }
  }

  /** The declared method of that name (the first one), or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      return ctClass.getDeclaredMethod(methodName);
    }
    catch (NotFoundException e) {
      return null;
    }
  }

  /** The declared method with these parameter types (class names), or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, String[] paramTypes) {
    try {
      return ctClass.getDeclaredMethod(methodName, ctClass.getClassPool().get(paramTypes));
    }
    catch (NotFoundException e) {
      return null;
    }
  }

  /** Replaces every call to a method of the given name with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(replacement);
      }
    }
  }
}
