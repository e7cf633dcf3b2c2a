package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Puts the rebel URLs in front of the class path that OC4J gives javac for JSPs, so compiled JSPs
 * see the workspace classes.
 */
public class OC4JJspJavacCompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Relies on JspJavacCompiler declaring getClassPath() returning the javac class path as a
    // String, and on it running with the web application's loader as the context class loader.
    CtMethod origMethod = ctClass.getDeclaredMethod("getClassPath");
    // The original body is kept as __getClassPath so the new body can call it and adjust its
    // result.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__getClassPath", ctClass, null);
    ctClass.addMethod(copyMethod);
    // Any Throwable is logged and the unmodified class path returned, so this step cannot make
    // getClassPath fail.
    origMethod.setBody("{" +
                      "  String result = __getClassPath($$);" +
                      "  try {" +
                      "    Integration integration = IntegrationFactory.getInstance();" +
                      "    java.net.URL[] urls = integration.getRebelURLs(Thread.currentThread().getContextClassLoader(), false);" +
                      "    if (urls != null) {" +
                      "      result = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), result);" +
                      "    }" +
                      "  } catch (Throwable t) {" +
                      "    LoggerFactory.getInstance().error(t);" +
                      "  }" +
                      "  return result;" +
                      "}");
  }
}
