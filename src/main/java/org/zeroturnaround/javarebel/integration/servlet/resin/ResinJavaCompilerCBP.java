package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResinJavaCompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The compiler's class path is what javac gets for JSP classes. The loader's rebel URLs go in
    // front of it, so JSPs compile against the workspace classes. Any Throwable is logged and the
    // class path is returned unchanged.
    ctClass.getDeclaredMethod("getClassPath").insertAfter(
        "try {" +
        "  ClassLoader loader = getClassLoader();" +
        "  if (loader != null) {" +
        "    java.net.URL[] urls = IntegrationFactory.getInstance().getRebelURLs(loader, false);" +
        "    if (urls != null)" +
        "      $_ = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), $_);" +
        "  }" +
        "} catch (Throwable t) {" +
        "  LoggerFactory.getInstance().error(t);" +
        "}");
  }
}
