/*
 * Adds one destroy-time hook on top of the base servlet context processing. The hook is added only
 * when the class has a moduleLoader field.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

/**
 * Servlet context processor for Liberty web apps; unregisters the module class loader on destroy.
 */

public class LibertyWebappCBP extends BaseServletContextImplClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);

    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // The lookup only checks for the field. Without a moduleLoader field or a destroy method,
      // NotFoundException skips the hook and the class keeps only the base changes.
      ctClass.getDeclaredField("moduleLoader");

      ctClass.getDeclaredMethod("destroy").insertAfter(
        "IntegrationFactory.getInstance().unregisterClassLoader(this.moduleLoader);");
    }
    catch (NotFoundException ignore) {

    }
  }

}
