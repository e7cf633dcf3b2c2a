/*
 * Rewrites a servlet context class so it registers itself with the servlet integration once init
 * returns, and so getRealPath answers for resources the integration reports as replaced. Classes
 * with no declared init are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ResinApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Without init there is nothing to hook, so getRealPath(String) is only looked up when init
    // exists, and is then expected to exist too.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "init")) {
      return;
    }

    ctClass.getDeclaredMethod("init")
      .insertAfter("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0);");

    // The inserted block runs before the original body; when isResourceReplaced is false, control
    // falls through to the container's own path resolution.
    ctClass.getDeclaredMethod("getRealPath", cp.get(new String[] { String.class.getName() }))
      .insertBefore(
        "{" +
          "  " + "ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "  " + "RebelServletContext sc = (RebelServletContext) $0;" +
          "  " + "if (integration.isResourceReplaced(sc, $1))" +
          "    " + "return integration.getRealPath(sc, $1);" +
          "}"
      );
  }
}
