/*
 * Rewrites the getCurrentResources method of the processed class so that each java.io.File
 * construction inside it first tries to map the path through the servlet context returned by
 * OC4JJspUtil. It falls back to the original constructor call when that fails.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Intercepts ApplicationTldCacheImpl to resolve resource files through the servlet context.
 */
public class ApplicationTldCacheImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the injected source below name File and ServletContext without package
    // prefixes.
    cp.importPackage("java.io");
    cp.importPackage("javax.servlet");

    CtMethod method = ctClass.getDeclaredMethod("getCurrentResources");
    method.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // Only constructor calls of java.io.File are replaced; other new-expressions in the method
        // are left untouched.
        if (File.class.getName().equals(e.getClassName())) {
          // $1 is the first constructor argument. A path starting with the repository root is made
          // relative and mapped through getRealPath: root /repo/app and path
          // /repo/app/WEB-INF/a.tld give /WEB-INF/a.tld. indexOf(...) == 0 is a prefix test. With
          // no context, no prefix match or a null real path, $proceed($$) builds the File as
          // originally written.
          e.replace("{" +
            "  File result = null;" +
            "  ServletContext sc = (ServletContext) " + OC4JJspUtil.class.getName() + ".getServletContext();" +
            "  if (sc != null) {" +
            "    String path = $1;" +
            "    String rootPath = this.st.parms.resourceProvider.getRepositoryRoot();" +
            "    if (path.indexOf(rootPath) == 0) {" +
            "      String relPath = path.substring(rootPath.length());" +
            "      String realPath = sc.getRealPath(relPath);" +
            "      if (realPath != null)" +
            "        result = new File(realPath);" +
            "    }" +
            "  }" +
            "  if (result == null) {" +
            "    result = $proceed($$);" +
            "  }" +
            "  $_ = result;" +
            "}");
        }
      }
    });
  }

}
