/*
 * Rewrites the JSP translator's processVisitors method so that, at each place it constructs a
 * JspTranslationException, an InvocationTargetException passed as the first constructor argument
 * is logged first. The exception is then built exactly as before.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Logs an InvocationTargetException before it is wrapped into a
 * JspTranslationException in JspTranslator#processVisitors.
 */
public class JspTranslatorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The inserted source names LoggerFactory without a package, so that package must be imported
    // into the pool first.
    cp.importPackage("org.zeroturnaround.javarebel");

    /*
     * Patch processVisitors(com.ibm.ws.jsp.translator.visitor.JspVisitorInputMap targetInputMap).
     */
    try {
      // The method is matched by its exact parameter type; if that type or method cannot be found,
      // the NotFoundException is swallowed and the class stays unpatched.
      CtMethod ctMethod = ctClass.getDeclaredMethod("processVisitors",
          new CtClass[] { cp.get("com.ibm.ws.jsp.translator.visitor.JspVisitorInputMap") });
      ctMethod.instrument(new ExprEditor() {

        public void edit(NewExpr e) throws CannotCompileException {
          // Matching is by class name only, so every construction of this type inside the method
          // is rewritten.
          if ("com.ibm.ws.jsp.translator.JspTranslationException".equals(e.getClassName())) {
            // $1 is the first constructor argument, and $_ = $proceed($$) runs the original
            // construction with the same arguments.
            e.replace("if ($1 instanceof java.lang.reflect.InvocationTargetException) {" +
              " LoggerFactory.getInstance().error(\"InvocationTargetException in JspTranslator#processVisitors\", $1);" +
              "}$_ = $proceed($$);");
          }
        }
      });
    } catch (NotFoundException ex) {}
  }
}
