/*
 * Adds the ServletMappingExtra interface and a public __setURLPattern method to the processed
 * class, writing straight to its urlPattern field. HttpApplicationCBP uses this method to set the
 * "/" pattern on the mapping it creates.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes ServletMapping in Oracle AS implement ServletMappingExtra by adding a __setURLPattern method.
 */
public class ServletMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    ctClass.addInterface(cp.get(ServletMappingExtra.class.getName()));

    // The class must declare a urlPattern field, or compiling this method fails.
    ctClass.addMethod(CtNewMethod.make(
      "public void __setURLPattern(String urlPattern) {" +
      "  this.urlPattern = urlPattern;" +
      "}",
      ctClass));

  }

}
