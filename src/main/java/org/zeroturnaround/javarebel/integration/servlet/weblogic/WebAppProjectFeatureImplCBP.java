/*
 * Lets WebLogic's project feature bring JSP working copies up to date before it resolves a
 * resource. The class gains JrWebAppProjectFeature, a __sc field with accessors, and a check at
 * the start of findResource that passes the requested path to JspUpdateUtil.handleJspUpdate. The
 * check is skipped until __setServletContext supplies a context, and its result is ignored, so
 * findResource proceeds as before.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebAppProjectFeatureImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrWebAppProjectFeature.class.getName()));

    ctClass.addField(new CtField(cp.get(RebelServletContext.class.getName()), "__sc", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void __setServletContext(RebelServletContext sc) {" +
        "  __sc = sc;" +
    "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public RebelServletContext __getServletContext() {" +
        "  return __sc;" +
    "}", ctClass));    

    // $1 is findResource's first argument, used as the path. The context is cast to
    // WebAppServletContext to reach its root temp dir.
    ctClass.getDeclaredMethod("findResource").insertBefore("{" +
        "  if (__sc != null)" +
        "    " + JspUpdateUtil.class.getName() + ".handleJspUpdate(__sc, ((weblogic.servlet.internal.WebAppServletContext) __sc).getRootTempDir(), $1);" +
    "}");
  }
}
