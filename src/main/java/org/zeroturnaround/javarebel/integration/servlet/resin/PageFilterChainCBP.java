package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PageFilterChainCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The JSP is the servlet's jsp-file when set, otherwise the page's servlet name, which Resin
    // sets to the servlet path. Returns false when it is not replaced or has no real path. A newer
    // JSP destroys the page, so the page manager compiles it again rather than handing the cached
    // page back. Any Throwable is logged and the page's own check then decides alone.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean _rebel_isModified(com.caucho.jsp.Page page) {" +
            "  try {" +
            "    String name = _jspFile != null ? _jspFile : page.getServletName();" +
            "    RebelServletContext servletContext = (RebelServletContext) _application;" +
            "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
            "    if (name == null || !integration.isResourceReplaced(servletContext, name))" +
            "      return false;" +
            "    String realPath = integration.getRealPath(servletContext, name);" +
            "    if (realPath == null)" +
            "      return false;" +
            "    if (new java.io.File(realPath).lastModified() > page._caucho_lastModified()) {" +
            "      LoggerFactory.getInstance().log(\"JSP page '\" + name + \"' update detected.\");" +
            "      page.destroy();" +
            "      return true;" +
            "    }" +
            "  } catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" +
            "  }" +
            "  return false;" +
            "}", ctClass));

    // doFilter asks the cached page whether it is modified (_caucho_isModified, or cauchoIsModified
    // in Resin 3.0) and recompiles it when so. A replaced JSP that is newer than the page counts too.
    ctClass.getDeclaredMethod("doFilter").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("_caucho_isModified".equals(m.getMethodName()) || "cauchoIsModified".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$) || _rebel_isModified($0);");
        }
      }
    });
  }
}
