/*
 * Rewrites the bytecode of a class whose no-argument setRepositories method calls
 * ServletContext.getRealPath, so that each such call is answered by the servlet integration's
 * getTransparentRealPath instead. A class lacking that method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebappLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;
    try {
      // The descriptor limits the match to no parameters and a void return, and getMethod also
      // finds inherited methods. A NotFoundException here means nothing is instrumented.
      m = ctClass.getMethod("setRepositories", "()V");

      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // $0 is the call's target, and $1 is its single path argument. $_ takes the value that
          // the original call would have returned. Calls to other methods, and getRealPath calls
          // on other types, stay as they are.
          if (m.getClassName().equals("javax.servlet.ServletContext") && m.getMethodName().equals("getRealPath")) {
            // Route getRealPath through the servlet integration
            m.replace("{"+
                        "  org.zeroturnaround.javarebel.ServletIntegration integration = org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance();"+
                        "  $_ = integration.getTransparentRealPath(("+"org.zeroturnaround.javarebel.RebelServletContext"+") $0, $1);"+
                        "}"
            );
          }
        }
      });
    } catch (NotFoundException e) {
      // no setRepositories method found
    }
  }
}
