package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Syncs a tag directory from the web roots into the temporary war directory before the tag
 * library feature lists it, so tag files that exist only in the workspace are found.
 */
public class JspTagLibraryFeatureCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Relies on the feature having getProject(), returning the project whose getFeature(Class)
    // gives the web app project feature (the one WebAppProjectFeatureImplCBP patches), and on it
    // reading a tag directory with java.io.File list() or listFiles(). Nothing here names the
    // feature's own package, since the feature exists under two.
    String type = JspParserCBP.projectFeatureType(cp);

    // A directory outside rootTempDir/war, where JspUpdateUtil keeps its copies, is left alone.
    // Any Throwable is logged, so the listing still runs.
    ctClass.addMethod(CtNewMethod.make(
      "private void __jrSyncTagDir(java.io.File dir) {" +
      "  try {" +
      "    Object o = getProject().getFeature(" + type + ".class);" +
      "    if (o instanceof " + JrWebAppProjectFeature.class.getName() + ") {" +
      "      RebelServletContext sc = ((" + JrWebAppProjectFeature.class.getName() + ") o).__getServletContext();" +
      "      if (sc != null) {" +
      "        java.net.URI root = new java.io.File(((weblogic.servlet.internal.WebAppServletContext) sc).getRootTempDir(), \"war\").toURI();" +
      "        java.net.URI path = dir.toURI();" +
      "        if (!root.relativize(path).isAbsolute())" +
      "          " + JspUpdateUtil.class.getName() + ".handleJspUpdate(sc, root, path);" +
      "      }" +
      "    }" +
      "  } catch (Throwable t) {" +
      "    LoggerFactory.getInstance().error(t);" +
      "  }" +
      "}", ctClass));

    ctClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every directory listing in the feature syncs that directory first.
        if ("java.io.File".equals(m.getClassName()) && ("list".equals(m.getMethodName()) || "listFiles".equals(m.getMethodName()))) {
          m.replace("{ __jrSyncTagDir($0); $_ = $proceed($$); }");
        }
      }
    });
  }
}
