package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Runs the JSP sync for an included file before the parser reads it, so an edited include is
 * copied to the temporary directory first.
 */
public class JspParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Relies on the parser having getProject(), returning the project whose getFeature(Class)
    // gives the web app project feature (the one WebAppProjectFeatureImplCBP patches), and on
    // its include handling being declared methods with "include" in the name whose first
    // parameter is the included file's context-relative path as a String.
    String type = projectFeatureType(cp);

    // Collected before __jrSyncInclude is added, whose own name contains "include".
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods();

    // Any Throwable is logged, so the include is still read.
    ctClass.addMethod(CtNewMethod.make(
      "private void __jrSyncInclude(String path) {" +
      "  try {" +
      "    Object o = getProject().getFeature(" + type + ".class);" +
      "    if (o instanceof " + JrWebAppProjectFeature.class.getName() + ") {" +
      "      RebelServletContext sc = ((" + JrWebAppProjectFeature.class.getName() + ") o).__getServletContext();" +
      "      if (sc != null)" +
      "        " + JspUpdateUtil.class.getName() + ".handleJspUpdate(sc, ((weblogic.servlet.internal.WebAppServletContext) sc).getRootTempDir(), path);" +
      "    }" +
      "  } catch (Throwable t) {" +
      "    LoggerFactory.getInstance().error(t);" +
      "  }" +
      "}", ctClass));

    for (CtMethod m : declaredMethods) {
      CtClass[] params = m.getParameterTypes();
      if (m.getName().toLowerCase().indexOf("include") != -1
          && params.length > 0 && String.class.getName().equals(params[0].getName())) {
        m.insertBefore("__jrSyncInclude($1);");
      }
    }
  }

  /**
   * The web app project feature interface: the com.bea name where the pool finds it, else the
   * weblogic one, as JavelinxJSPStubCBP chooses it.
   */
  static String projectFeatureType(ClassPool cp) {
    try {
      cp.get("com.bea.compiler.jsp.IWebAppProjectFeature");
      return "com.bea.compiler.jsp.IWebAppProjectFeature";
    }
    catch (NotFoundException e) {
      return "weblogic.jsp.compiler.jsp.IWebAppProjectFeature";
    }
  }
}
