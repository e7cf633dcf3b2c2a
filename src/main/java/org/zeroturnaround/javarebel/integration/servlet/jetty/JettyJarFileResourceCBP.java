/*
 * Patches the processed class so that its checkConnection method first probes any open _jarFile by
 * calling size(), and calls release() when that probe throws; a class without checkConnection is
 * left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JettyJarFileResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {

    try {
      // The block runs before the method's own body, so the body sees an already released jar
      // whenever the probe failed.
      ctClass.getDeclaredMethod("checkConnection").insertBefore(
        "{" +
        "  if (this._jarFile != null) {" +
        "    try {" +
        "      _jarFile.size();" +
        "    }" +
        "    catch (Exception e) {" +
        "      release();" +
        "    }" +
        "  }" +
        "}"
      );
    } catch (NotFoundException e) {
      // no checkConnection method, nothing to patch
    }
  }
}
