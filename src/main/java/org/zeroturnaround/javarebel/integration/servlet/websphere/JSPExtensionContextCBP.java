/*
 * Makes the JSP extension context class implement JrServletContextProvider, so callers can reach
 * its servlet context as a RebelServletContext.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.JrServletContextProvider;

public class JSPExtensionContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // The field is only a marker: if it already exists the class was processed, and returning
      // avoids adding the interface and method twice.
      ctClass.addField(CtField.make("private boolean __processed;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    cp.importPackage(RebelServletContext.class.getName());

    ctClass.addInterface(cp.get(JrServletContextProvider.class.getName()));
    // Returns the context field when it is a RebelServletContext, and null for any other value,
    // including null.
    ctClass.addMethod(CtNewMethod.make(
      "public RebelServletContext jrGetServletContext() {" +
      "  if (context instanceof RebelServletContext) {" +
      "     return (RebelServletContext)context;" +
      "  }" +
      "  return null;" +
      "}", ctClass));
  }

}
