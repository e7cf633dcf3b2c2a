/*
 * Rewrites a Jetty context handler class with Javassist as it loads, so that the handler reports
 * its servlet context's lifecycle and its requests to the integration factories. process marks the
 * class with a field so a second pass is skipped. It prepends registration code to doStart and
 * unregistration code to doStop, and when FragmentDescriptor is visible it also registers
 * jar-based web fragments and META-INF/resources roots at start. Requests are wrapped by copying
 * handle or doHandle under a "__"-prefixed name and replacing the original body with code that
 * fires request events around a call to that copy. The cache key depends on the same
 * FragmentDescriptor check, because that check changes the generated code.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JettyContextHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source strings below use short names such as URL,
        // Iterator, LoggerFactory and WebAppContext.
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.eclipse.jetty.webapp");

        try {
            // The marker field doubles as a guard: if the class already declares it, the class was
            // processed before, so returning here avoids inserting the hooks twice and copying
            // methods onto names that already exist.
            ctClass.addField(CtField.make("private boolean __jrInstrumented = true;", ctClass));
        }
        catch (DuplicateMemberException e) {
            return;
        }

        // Context register/unregister

        CtMethod doStartMethod = ctClass.getDeclaredMethod("doStart");

        // Fragment and resource scanning is injected only when FragmentDescriptor can be found,
        // because the injected code refers to that type and to WebAppContext.getMetaData().
        if (isJetty8(cp, cl)) {
            // insertBefore places code at the start of the method, so the registration block
            // inserted later ends up ahead of this one and runs first in doStart. The context is
            // therefore registered before these extra URLs are added to it. For example,
            // "jar:file:/lib/a.jar!/META-INF/web-fragment.xml" becomes "jar:file:/lib/a.jar!/",
            // and "jar:file:/lib/a.jar!/META-INF/resources" becomes "file:/lib/a.jar".
            doStartMethod.insertBefore("{" //
                + "  if (this instanceof WebAppContext) {" //
                
                // Web fragment descriptors within jars
                + "    Collection fragments = ((WebAppContext)this).getMetaData().getFragments();" //
                + "    LoggerFactory.getInstance().info(\"JettyContextHandlerCBP frag: \"+fragments.size()+\" \"+MiscUtil.identityToString(((WebAppContext)this).getMetaData()));"
                + "    if (!fragments.isEmpty()) {" //
                + "      " + RebelServletContext.class.getName() + " sc = (" + RebelServletContext.class.getName() + ") " + getContextFieldName(ctClass) + ";" //
                + "      for (Iterator i = fragments.iterator(); i.hasNext(); ) {" //
                + "        FragmentDescriptor fd = (FragmentDescriptor) i.next();" //
                + "        URL url = fd.getResource().getURL();" //
                + "        String s = url.toString();" //
                + "        if (s.endsWith(\"META-INF/web-fragment.xml\")) {" //
                + "          s = s.substring(0, s.length() - \"META-INF/web-fragment.xml\".length());" //
                + "          ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, new URL(s));" //
                + "        }" //
                + "      }" //
                + "    }" //

                // Web resources within jars
                + "    Collection resources = (Collection)((WebAppContext)this).getAttribute(\"org.eclipse.jetty.resources\");" //
                + "    if (resources != null && resources.size() > 0) {" //
                + "      " + RebelServletContext.class.getName() + " sc = (" + RebelServletContext.class.getName() + ") " + getContextFieldName(ctClass) + ";" //
                + "      for (Iterator it = resources.iterator(); it.hasNext();) {" //
                + "        URL url = ((org.eclipse.jetty.util.resource.Resource)it.next()).getURL();" //
                + "        String s = url.toString();" //
                + "        if (s.startsWith(\"jar:\") && s.endsWith(\"!/META-INF/resources\")) {" //
                + "          s = s.substring(\"jar:\".length(), s.length() - \"!/META-INF/resources\".length());" //
                + "          ServletIntegrationFactory.getInstance().registerAdditionalWebResources(sc, new URL(s));" //
                + "        }" //
                + "      }" //
                + "    }" //
                + "  }" //
                + "}");
        }

        // Request integration

        CtMethod m = null;
        // getDeclaredMethod throws rather than returning null, so a missing doHandle leaves m null
        // and selects the older handle-based path below.
        try {
            m = ctClass.getDeclaredMethod("doHandle");
        }
        catch (NotFoundException e) {
            // pass
        }

        if (m != null) {
            // jetty 7+
            try {
                // This is only a lookup in the pool: when the servlet API's DispatcherType is
                // absent it throws, and Jetty's own enum type is used in the generated code
                // instead.
                cp.getCtClass("javax.servlet.DispatcherType");
                doRequestIntegrationJetty7orLater(cp, ctClass, m, "javax.servlet.DispatcherType");
               
            }
            catch (NotFoundException e) {
                doRequestIntegrationJetty7orLater(cp, ctClass, m, "org.eclipse.jetty.server.DispatcherType");
            }
        }
        else {
            // The Jetty 6 path rewrites handle itself, whose fourth argument is an int dispatch
            // value rather than an enum.
            doRequestIntegrationJetty6(cp, ctClass, ctClass.getDeclaredMethod("handle"));
        }

        // Context register/unregister

        doStartMethod.insertBefore("{" //
            + "  " + RebelServletContext.class.getName() + " sc = (" + RebelServletContext.class.getName() + ") " + getContextFieldName(ctClass) + ";" //
            + "  ServletIntegrationFactory.getInstance().registerServletContext(sc);" //
            + "}");

        // Unregistration goes at the start of doStop, so it happens before the handler's own stop
        // logic runs.
        CtMethod doStop = ctClass.getDeclaredMethod("doStop");
        doStop.insertBefore("{" //
            + "  " + RebelServletContext.class.getName() + " sc = (" + RebelServletContext.class.getName() + ") " + getContextFieldName(ctClass) + ";" //
            + "  ServletIntegrationFactory.getInstance().unregisterServletContext(sc);" //
            + "}");

    }

    /**
     * The result decides whether the fragment code is injected and also keys the bytecode cache.
     */
    private boolean isJetty8(ClassPool cp, ClassLoader cl) {
        String descriptor = "org.eclipse.jetty.webapp.FragmentDescriptor";

        // AppEngine dev server: look the class up as a resource
        if ("com.google.appengine.tools.development.DevAppServerClassLoader".equals(cl.getClass().getName())) {
            // That one loader class is asked for the resource
            // "org/eclipse/jetty/webapp/FragmentDescriptor.class" directly instead of going
            // through the pool.
            return cl.getResource(descriptor.replace('.', '/').concat(".class")) != null;
        }

        return cp.getOrNull(descriptor) != null;
    }

    /**
     * Prefers "_scontext" when the class declares it and otherwise returns "_context" without
     * checking that it exists; the injected code casts the chosen field to RebelServletContext.
     */
    private static String getContextFieldName(CtClass ctClass) {
        try {
            String result = "_scontext";
            ctClass.getDeclaredField(result);
            return result;
        }
        catch (NotFoundException e) {
            return "_context";
        }
    }

    /**
     * Unlike getContextFieldName, this picks "_context" when it is declared and falls back to
     * "_scontext".
     */
    private void doRequestIntegrationJetty6(ClassPool cp, CtClass ctClass, CtMethod m) throws Exception {
        String context = "_scontext";
        try {
            String oldName = "_context";
            ctClass.getDeclaredField(oldName);
            context = oldName;
        }
        catch (NotFoundException e) {
            // pass
        }

        String methodName = "__" + m.getName();

        // The copy keeps the original body under the new name, and it must be made before setBody
        // replaces that body. In the new body $$ forwards all the arguments to the copy, and $2
        // and $3 are the request and response.
        CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
        ctClass.addMethod(copyMethod);
        
        // @formatter:off
        m.setBody("{" //
            + "  if ($4 != 1) {" //
            + "    " + methodName + "($$);" //
            + "    return;" //
            + "  }" //
            + "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" //
            + "  RebelServletContext __sc = (RebelServletContext) " + context + ";" //
            + "  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);" //
            + "  if (__raw) {" //
            + "    org.mortbay.jetty.Request base_request = ($2 instanceof org.mortbay.jetty.Request) ? (org.mortbay.jetty.Request) $2 : org.mortbay.jetty.HttpConnection.getCurrentConnection().getRequest();" //
            + "    base_request.setHandled(true);" //
            + "    return;" //
            + "  }" //
            + "  Thread thread = Thread.currentThread();" //
            + "  ClassLoader oldCL = thread.getContextClassLoader();" //
            + "  ClassLoader cl = getClassLoader();" //
            + "  try {" //
            + "    if (cl != null) thread.setContextClassLoader(cl);" //
            + "  __ri.fireBeforeRequest(__sc);" //
            + "  } finally {" //
            + "    if (cl != null) thread.setContextClassLoader(oldCL);" //
            + "  }" //
            + "  try {" //
            + "    " + methodName + "($$);" //
            + "  } finally {" //
            + "    try {" //
            + "      if (cl != null) thread.setContextClassLoader(cl);" //
            + "      __ri.fireRequestFinally(__sc);" //
            + "    } finally {" //
            + "      if (cl != null) thread.setContextClassLoader(oldCL);" //
            + "    }" //
            + "  }" //
            + "}");
        // @formatter:on
    }

    /**
     * Here $2 is the base request, and $3 and $4 are the servlet request and response. Only
     * REQUEST and ASYNC dispatches are integrated, so forwards and includes bypass the events.
     */
    private void doRequestIntegrationJetty7orLater(ClassPool cp, CtClass ctClass, CtMethod m, String dispatcherTypeClass) throws Exception {
        String methodName = "__" + m.getName();

        CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
        ctClass.addMethod(copyMethod);
        
        // @formatter:off
        m.setBody("{" //
                + "  "+dispatcherTypeClass+" dispatch = $2.getDispatcherType();"
                + "  if (!" + dispatcherTypeClass + ".REQUEST.equals(dispatch) && !" + dispatcherTypeClass + ".ASYNC.equals(dispatch)) {" //
            + "    " + methodName + "($$);" //
            + "    return;" //
            + "  }" //
            + "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" //
            + "  RebelServletContext __sc = getServletContext();" //
            
            + "  try {" //
            + "    boolean __raw = __ri.fireRawRequest(__sc, $3, $4);" //
            + "    if (ServletAddingUtil.shouldRedirect()) {" //
            + "      $4.sendRedirect($4.encodeRedirectURL($3.getRequestURI() + ($3.getQueryString() != null ? \"?\" + $3.getQueryString() : \"\")));" //
            + "      $2.setHandled(true);" //
            + "      return;" //
            + "    }" //
            + "    if (__raw) {" //
            + "      $2.setHandled(true);" //
            + "      return;" //
            + "    }" //
            + "  } finally {" //
            + "    ServletAddingUtil.exitPotentialRedirect();" //
            + "  }" // finally
            + "  __ri.fireBeforeRequest(__sc);" //
            + "  try {" //
            + "    " + methodName + "($$);" // handle called here
            + "  } finally {" //
            + "    __ri.fireRequestFinally(__sc);" //
            + "  }" //
            + "}");
        // @formatter:on
    }

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The cached bytecode is keyed on the same flag, so a class transformed with the fragment
        // code is not reused where FragmentDescriptor is absent.
        return CachingPolicy.keyOnFlags(isJetty8(cp, cl));
    }

}
