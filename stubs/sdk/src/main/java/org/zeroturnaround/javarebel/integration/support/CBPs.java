// Stand-in for the agent SDK's CBPs: a small builder of common Javassist edits on one class.
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CBPs {

  public static Builder process(ClassPool cp, CtClass ctClass) {
    return new Builder(cp, ctClass);
  }

  public static class Builder {
    private final ClassPool cp;
    private final CtClass ctClass;

    Builder(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public Builder importPackage(String packageName) {
      cp.importPackage(packageName);
      return this;
    }

    public Builder importClass(Class c) {
      cp.importPackage(c.getName());
      return this;
    }

    public Builder addInterface(Class c) throws NotFoundException {
      if (!JavassistUtil.implementsInterface(ctClass, c.getName())) {
        ctClass.addInterface(cp.get(c.getName()));
      }
      return this;
    }

    /** Inserts after every constructor that does not delegate to this(...). */
    public Builder insertAfterLeafCtors(String src) throws CannotCompileException {
      CtConstructor[] ctors = ctClass.getDeclaredConstructors();
      for (int i = 0; i < ctors.length; i++) {
        if (ctors[i].callsSuper()) {
          ctors[i].insertAfter(src);
        }
      }
      return this;
    }

    /** Inserts at the start of every declared method of that name that has a body; there must be one. */
    public Builder insertBefore(String methodName, String src) throws CannotCompileException, NotFoundException {
      boolean found = false;
      CtMethod[] methods = ctClass.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(methodName)
            && (methods[i].getModifiers() & (Modifier.ABSTRACT | Modifier.NATIVE)) == 0) {
          methods[i].insertBefore(src);
          found = true;
        }
      }
      if (!found) {
        throw new NotFoundException(methodName + " in " + ctClass.getName());
      }
      return this;
    }

    public Builder addMethod(String src) throws CannotCompileException {
      ctClass.addMethod(CtNewMethod.make(src, ctClass));
      return this;
    }
  }
}
