/*
 * Wraps the precompiler's makeLoader so the JSP class loader is disabled through JspUpdateUtil
 * while the original logic runs and enabled again afterwards. The original body survives as a
 * copied method __makeLoader, and the new makeLoader body delegates to it with the same arguments.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JavelinxJspPrecompilerCBP extends CacheAwareJavassistClassBytecodeProcessor{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = ctClass.getDeclaredMethod("makeLoader");

    // The copy is taken before setBody overwrites m's body, so __makeLoader holds the original
    // code that the new body calls.
    CtMethod copyMethod = CtNewMethod.copy(m, "__makeLoader", ctClass, null);
    ctClass.addMethod(copyMethod);

    // The finally block enables the loader again even when __makeLoader throws, and the return
    // value passes through unchanged.
    m.setBody(
      "{" +
        "  " + JspUpdateUtil.class.getName() + ".disableJspClassLoader();" +
      "    " + "try {" +
      "      " + "return __makeLoader($$);" +
      "    " + "}" +
      "    " + "finally {" +
      "      " + JspUpdateUtil.class.getName() + ".enableJspClassLoader();" +
      "    " + "}" +
      "}"
    );
  }
}
