/*
 * Rewrites a class's bytecode with Javassist so that it implements RebelServletContextFacade and
 * gains an accessor that returns the class's own context field, cast to RebelServletContext.
 */
package org.zeroturnaround.javarebel.integration.servlet.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.servlet.RebelServletContextFacade;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationContextFacadeCBP extends JavassistClassBytecodeProcessor {

  /**
   * The class must declare or inherit a field named context, or CtNewMethod.make cannot compile
   * the added method source and process throws.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(RebelServletContextFacade.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public "+RebelServletContext.class.getName()+" "+RebelServletContextFacade.METHOD_NAME+"() {" +
        "  return ("+RebelServletContext.class.getName()+") context;" +
        "}",
      ctClass));
  }
}
