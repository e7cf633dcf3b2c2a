/*
 * Makes the processed response class implement RebelHttpServletResponse by passing it, with the
 * same class pool and loader, to the shared processor that adds interfaces.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.generic.ImplementInterfaceCBP;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HttpServletResponseCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Any exception the delegate throws propagates out of process unchanged, since nothing here
    // catches it.
    ImplementInterfaceCBP.getInstance(RebelHttpServletResponse.class).process(cp, cl, ctClass);
  }
}
