/*
 * Rewrites a servlet handler's handle method at class load time using Javassist. For the first
 * recognised signature, handle is copied to __handle with an extra boolean[] flag parameter, and
 * request-integration calls are inserted at the line that calls getHolderEntry. handle's body is
 * then replaced by a wrapper that calls __handle and fires a finally event once the flag is set.
 * The second recognised signature is left unchanged, and any other signature is only logged.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Transforms the Jetty servlet handler class.
 */
public class JettyServletHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source strings name RequestIntegration and RebelServletContext without
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = ctClass.getDeclaredMethod("handle");
    String signature = m.getSignature();
    if ("(Ljava/lang/String;Ljava/lang/String;Lorg/mortbay/http/HttpRequest;Lorg/mortbay/http/HttpResponse;)V".equals(signature)) {
      doRequestIntegrationJetty5(cp, ctClass, m);
    } else if ("(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V".equals(signature)) {
    } else {
      LoggerFactory.getInstance().log(ctClass.getName() + "." + m.getName() + "() has unexpected signature: " + signature);
    }
  }

  private void doRequestIntegrationJetty5(ClassPool cp, CtClass ctClass, final CtMethod origMethod) throws Exception {

    // Duplicating a method.
    final CtMethod m = CtNewMethod.copy(origMethod, "__handle", ctClass, null);

    // Looking for the right place to insert.
    final int[] linenumber = new int[1];
    // Visits every method call in the copy; if getHolderEntry is called more than once, the last
    // call visited sets the line.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getHolderEntry".equals(m.getMethodName())) {
          linenumber[0] = m.getLineNumber();
        }
      }      
    });
    int ln = linenumber[0];
    // Zero means no matching call with a line number, and nothing has been added to the class yet.
    if (ln == 0) {
      LoggerFactory.getInstance().log("No getHolderEntry() invocation found in " + ctClass.getName() + "." + m.getName() + "()");
      return;
    }

    // Adding a control array as a new parameter.
    m.addParameter(cp.get(boolean[].class.getName()));
    // The extra parameter is added before addMethod, so the method is registered with the
    // five-argument descriptor.
    ctClass.addMethod(m);
    final String beforeCalled = "__beforeCalled"; 
    // Holds the flag parameter under a fixed name, since the inserted code cannot name it; with
    // four original parameters the flag is $5.
    m.addLocalVariable(beforeCalled, cp.get(boolean[].class.getName()));

    // Push control array from parameter to __beforeCalled local variable.
    m.insertBefore(beforeCalled + " = $" + m.getParameterTypes().length + ";");
    
    // If fireRawRequest returns true, the method returns before the flag is set, so the wrapper
    // skips fireRequestFinally.
    m.insertAt(ln, 
      "{" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  RebelServletContext __sc = (RebelServletContext) getServletContext();" +
      "  boolean __raw = __ri.fireRawRequest(__sc, request, response);" +
      "  if (__raw)" +
      "    return;" +

      "  __ri.fireBeforeRequest(__sc);" +
      "  " + beforeCalled + "[0] = true;" +
      "}"
    );

    // Here $$ forwards the original arguments, and the finally block fires only once
    // fireBeforeRequest has run, even if __handle throws.
    origMethod.setBody(
      "{" +
      "  boolean[] " + beforeCalled + " = new boolean[1];" +
      "  try {" +
      "    __handle($$, " + beforeCalled + ");" +
      "  }" +
      "  finally {" +
      "    if (" + beforeCalled + "[0]) {" +
      "      RebelServletContext __sc = (RebelServletContext) getServletContext();" +
      "      RequestIntegrationFactory.getInstance().fireRequestFinally(__sc);" +
      "    }" +
      "  }" +
      "}"
    );
  }

}
