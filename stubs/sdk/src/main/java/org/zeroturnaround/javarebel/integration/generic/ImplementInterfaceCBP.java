// Stand-in for the agent SDK's ImplementInterfaceCBP: a processor that makes a class implement an interface.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ImplementInterfaceCBP extends JavassistClassBytecodeProcessor {
  private final String interfaceName;

  private ImplementInterfaceCBP(String interfaceName) {
    this.interfaceName = interfaceName;
  }

  public static ImplementInterfaceCBP getInstance(Class iface) {
    if (!iface.isInterface()) {
      throw new IllegalArgumentException(iface.getName() + " is not an interface");
    }
    return new ImplementInterfaceCBP(iface.getName());
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.implementsInterface(ctClass, interfaceName)) {
      ctClass.addInterface(cp.get(interfaceName));
    }
  }

  public String toString() {
    return "ImplementInterfaceCBP[" + interfaceName + "]";
  }
}
