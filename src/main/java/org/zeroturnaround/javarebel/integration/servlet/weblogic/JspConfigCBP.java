package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Keeps JSP page checks on, so JspStub keeps asking whether a page is stale.
 */
public class JspConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Relies on JspConfig declaring getPageCheckSecs() with an int or long return, where a negative
    // value (the production default) turns page checks off.
    try {
      CtMethod m = ctClass.getDeclaredMethod("getPageCheckSecs");
      // check jsps for changes every second when checks are off; a configured 0 or more is kept
      m.insertAfter("if ($_ < 0) $_ = 1;");
    } catch (NotFoundException e) {
      // silently ignore, method not present
    }
  }
}
