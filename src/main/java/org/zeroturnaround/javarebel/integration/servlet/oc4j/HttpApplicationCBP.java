/*
 * Instruments the servlet application class in four ways. It registers the class with
 * ServletIntegrationFactory when initDynamic starts and unregisters it when destroy starts. It
 * adds a FileServlet mapped to "/" when replaced resources exist and no "/" mapping is configured.
 * It wraps buildTldCache with OC4JJspUtil enter and exit calls. The servlet is injected by
 * rewriting call sites in initPreloadServlets, loadServlet and initServletMappings, all of which
 * consult two helper methods added to the class. Any target method that is absent is skipped
 * silently.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.fileservlet.FileServlet;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

/**
 * Intercepts HttpApplication to register/unregister web applications and provide rebel servlet.
 */
public class HttpApplicationCBP extends BaseServletContextImplClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);

    try {
      CtMethod initDynamic = ctClass.getDeclaredMethod("initDynamic");
      // The inserted code casts this to RebelServletContext, so the class must implement that type
      // at run time or the cast fails.
      initDynamic.insertBefore("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) this);");
    } catch (NotFoundException e) {
      // method not present, skip
    }
    try {
      CtMethod destroy = ctClass.getDeclaredMethod("destroy");
      destroy.insertBefore("ServletIntegrationFactory.getInstance().unregisterServletContext((RebelServletContext) this);");
    } catch (NotFoundException e) {
      // method not present, skip
    }

    try {
      // Only compile failures in the injected servlet code are caught and logged through
      // errorEcho, so TLD patching still runs. Other exceptions propagate.
      registerRebelServlet(cp, cl, ctClass);
    } catch (CannotCompileException e) {
      LoggerFactory.getInstance().errorEcho(e);
    }

    patchTldHandling(cp, ctClass);
  }

  private void registerRebelServlet(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This is read once, at instrumentation time. Logging statements are compiled into the
    // injected code only if the logger was enabled then, so enabling it later adds no logging.
    boolean verbose = LoggerFactory.getInstance().isEnabled();

    // These are the names of the two helper methods added to the class; the rewritten call sites
    // invoke them by these names.
    final String shouldDefineRebelServlet = "__shouldDefineRebelServlet";
    final String newRebelServletDescriptor = "__newRebelServletDescriptor";

    final String defaultServletPattern = "/";
    final String servletClass = FileServlet.class.getName();
    // The servlet name equals the FileServlet class name, and the loadServlet rewrite matches
    // requests on this name.
    final String servletName = servletClass;

    // The imports let the helper and replacement source below use short names. The added
    // __shouldDefineRebelServlet returns true only if the integration reports replaced resources
    // for this context and no mapping in this.config has URL pattern "/". The added
    // __newRebelServletDescriptor builds a descriptor named after FileServlet, with this.config
    // set as its parent through ServletDescriptorExtra.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("com.evermind.util");
    cp.importPackage("com.evermind.server.http");
    cp.importPackage("com.evermind.server.http.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.servlet.oc4j");

    // __shouldDefineRebelServlet
    ctClass.addMethod(CtNewMethod.make(
      "private boolean " + shouldDefineRebelServlet + "() {" +
      "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "  if (!integration.hasReplacedResources((RebelServletContext) $0))" +
      "    return false;" +
      "  List mappings = this.config.getServletMappings();" +
      "  Iterator it = mappings.iterator();" +
      "  while (it.hasNext()) {" +
      "    ServletMapping mapping = (ServletMapping) it.next();" +
      "    if (\"" + defaultServletPattern + "\".equals(mapping.getURLPattern()))" +
      "      return false;" +
      "  }" +
      "  return true;" +
      "}",
      ctClass));

    // __newRebelServletDescriptor
    ctClass.addMethod(CtNewMethod.make(
      "private ServletDescriptor " + newRebelServletDescriptor + "() {" +
      "  ServletDescriptor sd = new ServletDescriptor();" +
      "  ((ServletDescriptorExtra) sd).__setParent(this.config);" +
      "  sd.setName(\"" + servletName + "\");" +
      "  sd.setClassName(\"" + servletClass + "\");" +
      (verbose 
      ?  "  LoggerFactory.getInstance().log(\"New servlet descriptor: \" + sd);"
      : "") +
      "  return sd;" +
      "}",
      ctClass));

    // initPreloadServlets
    try {
      CtMethod m = ctClass.getDeclaredMethod("initPreloadServlets");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only calls to HttpApplicationConfig.getServlets are wrapped. The returned list is
          // copied into a new ArrayList before the descriptor is appended, so the list from the
          // config is never added to. Any Throwable is logged, and the list as obtained so far is
          // returned.
          if (m.getClassName().equals("com.evermind.server.http.HttpApplicationConfig") 
            && m.getMethodName().equals("getServlets")) {
            m.replace(
              "{" +
              "  List descriptors = $proceed($$);" +
              "  try {" +
              (verbose
              ? "    LoggerFactory.getInstance().log(\"Servlet descriptors: \" + descriptors);"
              : "") +
              "    if (" + shouldDefineRebelServlet + "()) {" +
              "      ServletDescriptor sd = " + newRebelServletDescriptor + "();" +
              "      List newDescriptors = new ArrayList();" +
              "      newDescriptors.addAll(descriptors);" +
              "      newDescriptors.add(sd);" +
              "      descriptors = newDescriptors;" +
              "    }" +
              "  } catch (Throwable t) {" + 
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "  $_ = descriptors;" +
              "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present, skip
    }

    // loadServlet
    try {
      CtMethod m = ctClass.getDeclaredMethod("loadServlet");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getClassName().equals("com.evermind.server.http.HttpApplicationConfig") 
            && m.getMethodName().equals("getServletDescriptor")) {
            // $1 is the requested servlet name. When it equals the FileServlet name and the helper
            // allows it, a freshly built descriptor replaces whatever the config returned, so the
            // servlet can be loaded even though it was never declared.
            m.replace(
              "{" +
              "  ServletDescriptor descriptor = $proceed($$);" +
              "  try {" +
              (verbose
              ? "    LoggerFactory.getInstance().log(\"Servlet descriptor: \" + descriptor + \"(\" + $1 + \")\");"
              : "") +
              "    if (" + shouldDefineRebelServlet + "() && \"" + servletName + "\".equals($1))" +
              "      descriptor = " + newRebelServletDescriptor + "();" +
              "  } catch (Throwable t) {" + 
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "  $_ = descriptor;" +
              "}");
          }
         }
      });
    } catch (NotFoundException e) {
      // method not present, skip
    }

    // initServletMappings
    try {
      CtMethod m = ctClass.getDeclaredMethod("initServletMappings");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getClassName().equals("com.evermind.server.http.HttpApplicationConfig") 
            && m.getMethodName().equals("getServletMappings")) {
            // This appends a mapping from the FileServlet name to "/" to a copy of the configured
            // list. The pattern is set through ServletMappingExtra.__setURLPattern, which
            // ServletMappingCBP adds to ServletMapping.
            m.replace(
              "{" +
              "  List mappings = $proceed($$);" +
              "  try {" +
              (verbose
              ? "    LoggerFactory.getInstance().log(\"Servlet mappings: \" + mappings);"
              : "") +
              (verbose
              ?  "    LoggerFactory.getInstance().log(\"Should define rebel servlet: \" + " + shouldDefineRebelServlet + "());"
              : "") +
              "    if (" + shouldDefineRebelServlet + "()) {" +
              "      ServletMapping sm = new ServletMapping();" +
              "      sm.setServletName(\"" + servletName + "\");" +
              "      ((ServletMappingExtra) sm).__setURLPattern(\"" + defaultServletPattern + "\");" +
              (verbose
              ?  "      LoggerFactory.getInstance().log(\"New servlet mapping: \" + sm);"
              : "") +
              "      List newMappings = new ArrayList();" +
              "      newMappings.addAll(mappings);" +
              "      newMappings.add(sm);" +
              "      mappings = newMappings;" +
              "    }" +
              "  } catch (Throwable t) {" + 
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "  $_ = mappings;" +
              "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present, skip
    }
  }


  /**
   * Adds calls to enter/exit context when building TLD cache in Oracle AS.
   */
  public void patchTldHandling(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // A missing buildTldCache is skipped, so this method only throws for compile failures.
    try {
      CtMethod m = ctClass.getDeclaredMethod("buildTldCache");
      m.insertBefore(
        "{" +
        "  " + OC4JJspUtil.class.getName() + ".enterServletContext(this);" +
        "}");
      // The second argument true makes the exit call run even when buildTldCache throws, keeping
      // enter and exit paired.
      m.insertAfter(
        "{" +
        "  " + OC4JJspUtil.class.getName() + ".exitServletContext();" +
        "}", true);
    } catch (NotFoundException e) {
      // method not present, skip
    }
  }

}
