/*
 * Rewrites WebLogic's servlet invocation action so that every request passes through the rebel
 * request hooks. The original method, doIt when declared and run otherwise, is copied under a "__"
 * name, and its body becomes a wrapper. In that wrapper fireRawRequest may take over the request
 * and skip it; otherwise JspUpdateUtil's change flag is cleared, fireBeforeRequest runs, the copy
 * is called with the same arguments, and fireRequestFinally plus another reset always follow.
 * Clearing the flag on both sides keeps one request's JSP changes from carrying into the next
 * request on the same thread.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServletInvocationActionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the generated source name RequestIntegration, RebelServletContext, LoggerFactory and
    // ServletRequestImpl without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.servlet.internal");

    CtMethod m = null;

    try {
      // A missing doIt is no error; it selects the run branch below.
      m = ctClass.getDeclaredMethod("doIt");
    } catch (NotFoundException e) {
    }

    if (m != null) {
      String methodName = "__" + m.getName();

      // The copy keeps the original body, so the wrapper's call still runs WebLogic's own logic.
      CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
      ctClass.addMethod(copyMethod);

      // In doIt, the first parameter supplies the context, and the second and third are passed on
      // as request and response.
      m.setBody("{" +
        "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
        "  RebelServletContext __sc = (RebelServletContext) $1.getContext();" +
        "  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);" +
        "  if (__raw)" +
        "    return null;" +
        "  " + JspUpdateUtil.class.getName() + ".resetChanges();" +
        "  __ri.fireBeforeRequest(__sc);" +
        "  try {" +
        "    return " + methodName + "($$);" +
        "  }" +
        "  finally {" +
        "    __ri.fireRequestFinally(__sc);" +
        "    " + JspUpdateUtil.class.getName() + ".resetChanges();" +
        "  }" +
      "}");
    } else {
      m = ctClass.getDeclaredMethod("run");

      String getServletContext = null;

      // With a context field, the servlet context comes through its security context; otherwise
      // the outer instance this$0 is cast to the context.
      try {
        ctClass.getDeclaredField("context");

        getServletContext = "$0.context.getSecurityContext().getServletContext()";
      } catch (NotFoundException e) {
        getServletContext = "this$0";
      }

      LoggerFactory.getLogger("WebLogic").info("getServletContext is " + getServletContext);

      try {
        CtField stubField = ctClass.getDeclaredField("stub");

        LoggerFactory.getLogger("WebLogic").info("stub field is final: " + Modifier.isFinal(stubField.getModifiers()));

        // Cleared of final so the generated body can assign stub; a missing field is only logged.
        stubField.setModifiers(stubField.getModifiers() & ~Modifier.FINAL);
      } catch (NotFoundException nfe) {
        LoggerFactory.getLogger("WebLogic").info("stub field not found");
      }

      String methodName = "__" + m.getName();

      CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
      ctClass.addMethod(copyMethod);

      // With a context field, the wrapper first resolves the servlet stub again from the request
      // and stores it in stub before the original run executes; the this$0 form skips that step.
      // The names req and rsp are read as members of the class, since run takes no parameters.
      m.setBody("{" +
          "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
          "  RebelServletContext __sc = (RebelServletContext) " + getServletContext + ";" +
          "  boolean __raw = __ri.fireRawRequest(__sc, req, rsp);" +
          "  if (__raw)" +
          "    return null;" +
          "  " + JspUpdateUtil.class.getName() + ".resetChanges();" +
          "  __ri.fireBeforeRequest(__sc);" +
          "  try {" +
          (!"this$0".equals(getServletContext)? 
          "  LoggerFactory.getLogger(\"WebLogic\").info(\"checking req instanceof ServletRequestImpl\");" + 
          "  if (req instanceof ServletRequestImpl) {" + 
          "    LoggerFactory.getLogger(\"WebLogic\").info(\"is instanceof ServletRequestImpl\");" +
          "    ServletRequestImpl r = (ServletRequestImpl)req;" +
          "    r.setServletStub(((WebAppServletContext)context).resolveDirectRequest(r));" +
          "    stub = context.getSecurityContext().getRequestFacade().getServletStub(r);" +
          "  }": "") +
          "    return " + methodName + "($$);" +
          "  }" +
          "  finally {" +
          "    __ri.fireRequestFinally(__sc);" +
          "    " + JspUpdateUtil.class.getName() + ".resetChanges();" +
          "  }" +
      "}");

    }
  }
}
