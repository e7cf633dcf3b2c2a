/*
 * Instruments a ContextConfig class so that every directory ending in META-INF/resources seen
 * during configuration is registered with the servlet integration as an extra web-resource root.
 * The constructor signature chooses the layout: the JBoss 7.2 form edits calls inside
 * lifecycleEvent, and the other form edits calls inside completeConfig. Both paths share the
 * setVirtualFile rewrite in instrument, and the completeConfig path also rewrites getPhysicalFile
 * calls. If the chosen method is not declared, the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.servlet.jboss;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JBossContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // the JBoss 7.2 ContextConfig layout is recognized by its constructor signature
    boolean isJboss72 = false;
    // The constructor lookup only serves as a probe; a NotFoundException leaves isJboss72 false
    // and selects the completeConfig path.
    try {
      CtClass[] signature = {cp.get("org.jboss.as.server.deployment.DeploymentUnit"),
                             cp.get("org.jboss.as.web.WebServerService")};
      ctClass.getDeclaredConstructor(signature);
      isJboss72 = true;
    } catch (NotFoundException e) {
    }

    try {
      if (isJboss72) {
        // In this layout only setVirtualFile calls are rewritten.
        ctClass.getDeclaredMethod("lifecycleEvent").instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            String methodName = m.getMethodName();
            instrument(m, methodName);
          }
        });
      } else {
        ctClass.getDeclaredMethod("completeConfig").instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            String methodName = m.getMethodName();
            instrument(m, methodName);
            if ("getPhysicalFile".equals(methodName)) {
              // Here $0 is the object getPhysicalFile is called on, not the argument. For example,
              // a path ending in foo.jar/META-INF/resources has a grandparent of foo.jar, and that
              // URL is what gets registered.
              m.replace("" +
                  "{" +
                  "  $_ = $proceed($$);" +
                  "  if ($0 != null && $0.getPathName().endsWith(\"META-INF/resources\")) {" +
                  "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
                  "    RebelServletContext sc = (RebelServletContext) this.context.getServletContext();" +
                  "    integration.registerAdditionalWebResources(sc, $0.getParent().getParent().toURL());" +
                  "  }" +
                  "}");
            }
          }
        });
      }
    } catch (NotFoundException e) {
    }
  }

  /**
   * Rewrites one setVirtualFile call so that the original call runs first and keeps its result,
   * and then, when the first argument's path ends with META-INF/resources, registers the directory
   * two levels above it for the context's servlet context. this.context refers to the instrumented
   * class's own field, and any other method name leaves the call untouched.
   */
  private static void instrument(MethodCall m, String methodName) throws CannotCompileException {
    if ("setVirtualFile".equals(methodName)) {
      m.replace("" +
              "{" +
              "  $_ = $proceed($$);" +
              "  if ($1 != null && $1.getPathName().endsWith(\"META-INF/resources\")) {" +
              "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
              "    RebelServletContext sc = (RebelServletContext) this.context.getServletContext();" +
              "    integration.registerAdditionalWebResources(sc, $1.getParent().getParent().toURL());" +
              "  }" +
              "}");
    }
  }

}
