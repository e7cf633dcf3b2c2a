package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes ServletDescriptor in Oracle AS implement ServletDescriptorExtra by adding a __setParent method.
 */
public class ServletDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // HttpApplicationCBP casts a new ServletDescriptor to ServletDescriptorExtra in its injected
    // code. That cast works only if the interface is added here.
    ctClass.addInterface(cp.get(ServletDescriptorExtra.class.getName()));

    // Relies on a field parent (declared or inherited, not private to a superclass) that holds
    // the descriptor's HttpApplicationConfig. The argument is cast to the field's own type.
    CtField parent = ctClass.getField("parent");

    // This writes the parent field directly. It is how a new descriptor gets its application
    // config.
    ctClass.addMethod(CtNewMethod.make(
      "public void __setParent(Object parent) {" +
      "  this.parent = (" + parent.getType().getName() + ") parent;" +
      "}",
      ctClass));

  }

}
