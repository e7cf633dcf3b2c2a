/*
 * Replaces the cache servlet wrapper's handleRequest with a body that surrounds the original with
 * request lifecycle events; the original is moved to a copy named __handleRequest. The new body
 * offers the raw request to RequestIntegration and returns if it is consumed. It then throws if
 * the wrapper is invalidated (where that field exists). Next it fires the before-request event
 * with the web app's class loader set on the thread, runs the copy, and fires request-finally,
 * restoring the previous loader each time. When the module metadata has
 * getCollaboratorComponentMetaData, the before-request event also runs between the namespace
 * collaborator's preInvoke and postInvoke.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CacheServletWrapperCBP extends BaseServletContextImplClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod m = ctClass.getDeclaredMethod("handleRequest");
    // The copy's name doubles as the processed marker: if it already exists, the method returns
    // before any change.
    String methodName = "__" + m.getName();
    try {
      // already processed when the copy exists
      ctClass.getDeclaredMethod(methodName);
      return;
    } catch (NotFoundException e) {
      // ignore, not agent processed yet
    }
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.wsspi.webcontainer.collaborator");
    // ThreadContextHelper is imported from whichever of the two util packages the pool can find,
    // so the unqualified name in the injected body resolves.
    if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
      cp.importPackage("com.ibm.ws.webcontainer.util");    
    } else {
      cp.importPackage("com.ibm.wsspi.webcontainer.util");
    }
    // namespace collaborators are used only when WebModuleMetaData has getCollaboratorComponentMetaData
    CtClass wmmd = cp.get("com.ibm.wsspi.webcontainer.metadata.WebModuleMetaData");
    boolean was8 = JavassistUtil.hasDeclaredMethod(wmmd, "getCollaboratorComponentMetaData");

    // The copy keeps the original body, and the new body calls it with all arguments, so the
    // original behaviour still runs between the events.
    CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
    ctClass.addMethod(copyMethod);
    // When the web app has no class loader, oldCL is set to null, so neither finally block changes
    // the thread's loader. The copy itself runs outside both loader switches; the web app loader
    // is set again only around fireRequestFinally.
    m.setBody(
        "{" +
        "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
        "  RebelServletContext __sc = webapp;" +
        "  if (__ri.fireRawRequest(__sc, $1, $2))" +
        "    return;" +
               getInvalidationCheck(ctClass) +
        "  ClassLoader oldCL = Thread.currentThread().getContextClassLoader();" +
        "  ClassLoader cl = webapp.getClassLoader();" +
        "  if (cl == null)" +
        "    oldCL = null;" +
        (was8 ? "  IWebAppNameSpaceCollaborator namespaceCollab = webapp.getCollaboratorHelper().getWebAppNameSpaceCollaborator();" : "") +
        "  try {" +
        "    if (cl != null)" +
        "      ThreadContextHelper.setClassLoader(cl);" +
        (was8 ? "    namespaceCollab.preInvoke(webapp.getModuleMetaData().getCollaboratorComponentMetaData());": "") + 
        "    __ri.fireBeforeRequest(__sc);" +
        "  }" +
        "  finally {" +
        "    if (oldCL != null)" +
        "      ThreadContextHelper.setClassLoader(oldCL);" +
        (was8 ? "    namespaceCollab.postInvoke();": "") + 
        "  }" +
        "  try {" +
        "    return " + methodName + "($$);" +
        "  }" +
        "  finally {" +
        "    try {" +
        "      if (cl != null)" +
        "        ThreadContextHelper.setClassLoader(cl);" +
        "    __ri.fireRequestFinally(__sc);" +
        "    }" +
        "    finally {" +
        "      if (oldCL != null)" +
        "        ThreadContextHelper.setClassLoader(oldCL);" +
        "    }" +
        "  }" +
        "}"
    );
  }

  /**
   * Returns an empty fragment unless the class declares an invalidated field, so the throw is
   * emitted only where that field can be read.
   */
  private String getInvalidationCheck(CtClass ctClass) {
    if (!JavassistUtil.hasDeclaredField(ctClass, "invalidated")) {
      return "";
    }
    return
        "  if (invalidated) {" +
        "    throw com.ibm.ws.webcontainer.util.InvalidCacheTargetException.instance();" +
        "  }";
  }
}
