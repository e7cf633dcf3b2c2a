/*
 * Extends WebLogic's servlet stub so that each execution first brings the JSP working copy up to
 * date. The class gains the JrServletStub interface and a jrJspUpdated flag with accessors. Every
 * execute overload whose signature mentions FilterChainImpl first calls
 * JspUpdateUtil.handleJspUpdate with the stub's context, its root temp dir and the request and
 * response, and sets the flag when a change is reported. With fileservlet_plugin enabled,
 * constructors also set FileServlet's "listings" parameter from the context's directory-index
 * setting.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletStubImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrServletStub.class.getName()));

    // False for each new stub; only the injected check and setJspUpdated change it.
    ctClass.addField(new CtField(CtClass.booleanType, "jrJspUpdated", ctClass));

    // set jspUpdated to true if JspUpdate util detects changes
    ctClass.addMethod(CtNewMethod.make("public boolean isJspUpdated() {" +
        "  return jrJspUpdated;" +
    "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void setJspUpdated(boolean b) {" +
        "  jrJspUpdated = b;" +
    "}", ctClass));

    CtMethod[] declaredMethods = ctClass.getDeclaredMethods("execute");
    
    for (CtMethod m : declaredMethods) {
      // Matching on the descriptor text limits the hook to overloads that take a filter chain.
      if (m.getSignature().contains("FilterChainImpl")) {
        m.insertBefore("{" +
            "  if (" + JspUpdateUtil.class.getName() + ".handleJspUpdate($0.context, $0.context.getRootTempDir(), $1, $2))" +
            "    jrJspUpdated = true;" +
        "}");
      }
    }

    //patch in fileservlet_plugin
    if (ConfigurationFactory.getInstance().isPluginEnabled("fileservlet_plugin")) {
      if (JavassistUtil.hasDeclaredField(ctClass, "context")) {
        for (int i = 0; i < ctClass.getDeclaredConstructors().length; i++) {
          // Only constructors calling super, not those delegating to this(...), get the code, so
          // it runs once per instance.
          if (ctClass.getDeclaredConstructors()[i].callsSuper()) {
            try {
              ctClass.getDeclaredConstructors()[i].insertAfter(
                      "if (\"weblogic.servlet.FileServlet\".equals(className)) {" +
                      "  setInitParameter(\"listings\", Boolean.toString(context.getConfigManager().isIndexDirectoryEnabled()));" +
              "}");
            } catch (CannotCompileException e) {
              // Fallback for when setInitParameter does not compile against this class: the value
              // goes straight into initParams, guarded against a null map.
              ctClass.getDeclaredConstructors()[i].insertAfter(
                  "if (\"weblogic.servlet.FileServlet\".equals(className) && initParams != null) {" +
                  "  initParams.put(\"listings\", Boolean.toString(context.getConfigManager().isIndexDirectoryEnabled()));" +
              "}");
            }
          }
        }
      }
    }
  }
}
