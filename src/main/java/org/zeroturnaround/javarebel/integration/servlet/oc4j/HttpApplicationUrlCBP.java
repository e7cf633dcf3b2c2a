/*
 * Inserts code at the start of initDynamic that casts the instance to RebelServletContext. When
 * getContextPath is not null, it registers that path with the site's config through
 * registerContextPath.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HttpApplicationUrlCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The cast requires the instance to be a RebelServletContext at run time. The null check keeps
    // a missing context path from being registered.
    ctClass.getDeclaredMethod("initDynamic").insertBefore(
      "" + RebelServletContext.class.getName() + " sc = (" + RebelServletContext.class.getName() + ") this;" +
      "String path = getContextPath();" +
      "if (path != null) {" +
      "  HostIntegrationFactory.getInstance().registerContextPath(sc, site.getConfig(), getContextPath());" +
      "}"
    );
  }
}
