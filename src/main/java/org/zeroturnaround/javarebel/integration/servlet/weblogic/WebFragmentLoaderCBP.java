/*
 * Makes the web fragment loader implement JrWebFragmentLoader by adding jrGetResourceUrl, which
 * returns the class's resourceUrl field. WebAppServletContextCBP casts fragments to this interface
 * to find each fragment's root.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds JrWebFragmentLoader to the web fragment loader.
 */

public class WebFragmentLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrWebFragmentLoader.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
      "public java.net.URL jrGetResourceUrl() {" +
      "  return resourceUrl;" +
      "}", ctClass));
  }

}
