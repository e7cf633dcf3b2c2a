/*
 * Adds reload triggers to a servlet stub's staleness checks. isServletStale forces a reloader
 * check whenever it returns true, and returns true at once for a JrServletStub flagged as
 * JSP-updated. isJSPClassStale triggers a class reload when it reports stale for a reloadable
 * class.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JspStubCBP extends CacheAwareJavassistClassBytecodeProcessor{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod isServletStale = ctClass.getDeclaredMethod("isServletStale");
    // $_ is the method's boolean result, so forceCheck runs only when the stub is reported stale.
    isServletStale.insertAfter("if ($_) ReloaderFactory.getInstance().forceCheck();");

    // Before the original check, a flagged stub triggers a class reload, clears the flag so later
    // calls run the normal check, and returns true.
    isServletStale.insertBefore(
      "{" +
        "  " + "if (this instanceof " + JrServletStub.class.getName() + ") {" +
        "    " + JrServletStub.class.getName() + " stub = (" + JrServletStub.class.getName() + ")this;" +
        "    " + "if (stub.isJspUpdated()) {" +
        "      " + "ReloaderFactory.getInstance().triggerClassReload();" +
        "      " + "stub.setJspUpdated(false);" +
        "      " + "return true;" +
        "    " + "}" +
        "  " + "}" +
        "}"
    );

    // The reload is triggered only when both the original result is true and the reloader accepts
    // the first argument as reloadable; the result itself is not changed.
    CtMethod isJSPClassStale = ctClass.getDeclaredMethod("isJSPClassStale");
    isJSPClassStale.insertAfter(
      "{" +
        "  " + "if ($_ && ReloaderFactory.getInstance().isReloadableClass($1)) {" +
        "    " + "ReloaderFactory.getInstance().triggerClassReload();" +
        "  " + "}" +
        "}"
    );
  }
}
