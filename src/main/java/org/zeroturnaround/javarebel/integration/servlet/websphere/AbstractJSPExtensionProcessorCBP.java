/*
 * Patches the JSP extension processor so that, when the web app has replaced resources, files that
 * exist on disk under the context's real path count as present. Adding the __processed marker
 * field fails with DuplicateMemberException on a later pass, which returns at once, so the class
 * is instrumented at most once. One patch runs before handleCaseSensitivityCheck. The other
 * filters getRealPath results inside _handleCaseSensitivityCheck and is applied only when
 * JspInputSourceContainerImpl is in the pool. If either method is absent, its NotFoundException
 * skips just that patch.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractJSPExtensionProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    // The inserted code returns true early when the real path ends in "jar" or "zip" or names an
    // existing file. Otherwise, and whenever hasReplacedResources is false, control falls through
    // to the original check.
    try {
      // case sensitive / real path check
      ctClass.getDeclaredMethod("handleCaseSensitivityCheck").insertBefore(
          "if (ServletIntegrationFactory.getInstance().hasReplacedResources((RebelServletContext)webapp)) {" +
          "  String realPath = this.context.getRealPath($1);" +
          "  if (realPath != null) {" +
          "    if (realPath.endsWith(\"jar\") || realPath.endsWith(\"zip\"))" +
          "      return true;" +
          "    File f = new File(realPath);" +
          "    if (f.exists())" +
          "      return true;" +
          "  }" +
          "}"
      );
    } catch (NotFoundException nf) {
      // handleCaseSensitivityCheck not present
    }
    try {
      // cp.get throws NotFoundException when the class is missing, which jumps past the
      // instrumentation below.
      cp.get("com.ibm.ws.jsp.inputsource.JspInputSourceContainerImpl");
      ctClass.getDeclaredMethod("_handleCaseSensitivityCheck").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getRealPath".equals(m.getMethodName())) {
            // A non-null real path that does not start with /META-INF and names no existing file
            // becomes null. For example, a missing "/app/x.jsp" gives null, while
            // "/META-INF/tags/a.tag" is kept even if absent.
            m.replace(
                "{" +
                "  String result = $proceed($$);" +
                "  if (ServletIntegrationFactory.getInstance().hasReplacedResources((RebelServletContext)webapp)" +
                "      && result != null && !result.startsWith(\"/META-INF\") && !new File(result).exists()) {" +
                "    result = null;" +
                "  }" +
                "  $_ = result;" +
                "}"
            );
          }
        }
      });
    } catch (NotFoundException nf) {
      // JspInputSourceContainerImpl or _handleCaseSensitivityCheck not present
    }
  }

  /**
   * The cached bytecode is keyed on whether JspInputSourceContainerImpl is visible, because
   * process emits different code depending on its presence.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
      "com.ibm.ws.jsp.inputsource.JspInputSourceContainerImpl"
    });
  }
}
