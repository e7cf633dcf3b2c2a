/*
 * Adds a statement at the end of the context's init method that registers the instance's
 * servletContext field with the servlet integration, cast by full name to RebelServletContext.
 */
package org.zeroturnaround.javarebel.integration.servlet.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SapApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");

    // If init is not declared, getDeclaredMethod throws and process ends with that exception.
    CtMethod m = ctClass.getDeclaredMethod("init");
    m.insertAfter(
      "ServletIntegrationFactory.getInstance().registerServletContext((" +
        RebelServletContext.class.getName() + ") servletContext);"
    );
  }
}
