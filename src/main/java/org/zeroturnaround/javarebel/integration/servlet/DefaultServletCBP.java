/*
 * Rewrites a servlet class with Javassist so that a JavaRebelResourceServlet delegate can take
 * over its requests when the servlet context reports replaced resources. The private delegate
 * field is added first; init then gets a tail hook that builds the delegate, destroy a head hook
 * that tears it down, and service, doGet and doPost head hooks that forward to it. A null field
 * leaves the servlet's original behaviour intact. A hook is skipped when the class declares no
 * method of that name.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultServletCBP extends JavassistClassBytecodeProcessor {

  private static final String REBEL_FIELD_TYPE = "org.zeroturnaround.javarebel.integration.servlet.JavaRebelResourceServlet";
  private static final String REBEL_FIELD_NAME = "__rebel_default_servlet";
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name classes such as LoggerFactory and ServletIntegrationFactory
    // without package qualifiers.
    cp.importPackage("org.zeroturnaround.javarebel");
    
    try {
      // If the field already exists, the error is logged and processing stops, so no second set of
      // hooks is injected.
      ctClass.addField(CtField.make("private " + REBEL_FIELD_TYPE + " " + REBEL_FIELD_NAME + ";", ctClass));
    } catch (DuplicateMemberException e) {
      LoggerFactory.getInstance().error(e);
      return;
    }

    try {
      CtMethod init = ctClass.getDeclaredMethod("init");
      // Appended after the original init body. A facade context is unwrapped before asking whether
      // it has replaced resources. Any failure is logged, and the field stays null.
      String impl = 
        "{" +
        "  try {" +
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "    RebelServletContext sc = (RebelServletContext) getServletContext();" +
        "    if (sc instanceof " + RebelServletContextFacade.class.getName() + ")" +
        "      sc = ((" + RebelServletContextFacade.class.getName() + ") sc).__getContext();" +
        "    boolean hasReplacedResources = integration.hasReplacedResources(sc);" +
        "    LoggerFactory.getInstance().log($0.getClass().getName() + \"@\" + System.identityHashCode($0) + \": \" +" +
        "      \"Servlet Context \" + sc.getClass().getName() + \"@\" + System.identityHashCode(sc) +" +
        "      \" has replaced resources: \" + hasReplacedResources);" +
        "    if (hasReplacedResources) {" +
        "      " + REBEL_FIELD_NAME + " = new " + REBEL_FIELD_TYPE + "();" +
        "      " + REBEL_FIELD_NAME + ".init(getServletConfig());" + 
        "    }" +
        "  } catch (Throwable t) {" +
        "    LoggerFactory.getInstance().error(t);" +
        "  }" +
        "}";

      init.insertAfter(impl);
    } catch (NotFoundException e) {
    }

    try {
      CtMethod destroy = ctClass.getDeclaredMethod("destroy");
      String impl = 
        "{" +
        "  try {" +
        "    if (" + REBEL_FIELD_NAME + " != null) {" +
        "      " + REBEL_FIELD_NAME + ".destroy();" +
        "    }" +
        "  } catch (Throwable t) {" +
        "    LoggerFactory.getInstance().error(t);" +
        "  }" +
        "}";

      // Prepended so the delegate is destroyed before the servlet's own teardown runs.
      destroy.insertBefore(impl);
    } catch (NotFoundException e) {
    }

    try {
      // $1 and $2 are the request and response. The early return skips the original body whenever
      // the delegate exists.
      CtMethod service = ctClass.getDeclaredMethod("service");
      String impl = 
        "{" +
        "  if (" + REBEL_FIELD_NAME + " != null) {" +
        "    " + REBEL_FIELD_NAME + ".service($1, $2);" +
        "    return;" +
        "  }" +
        "}";

      service.insertBefore(impl);
    } catch (NotFoundException e) {
    }

    try {
      CtMethod doGet = ctClass.getDeclaredMethod("doGet");
      String impl = 
        "{" +
        "  if (" + REBEL_FIELD_NAME + " != null) {" +
        "    " + REBEL_FIELD_NAME + ".doGet($1, $2);" +
        "    return;" +
        "  }" +
        "}";

      doGet.insertBefore(impl);
    } catch (NotFoundException e) {
    }

    try {
      CtMethod doPost = ctClass.getDeclaredMethod("doPost");
      String impl = 
        "{" +
        "  if (" + REBEL_FIELD_NAME + " != null) {" +
        "    " + REBEL_FIELD_NAME + ".doPost($1, $2);" +
        "    return;" +
        "  }" +
        "}";

      doPost.insertBefore(impl);
    } catch (NotFoundException e) {
    }

  }
}
