/*
 * Rewrites a WebSphere JSP resources container class so that in sync each getEntry result goes to
 * WasJspUtil.wrapEntry, along with the call's first argument, the Entry type and the container's
 * class loader.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspResourcesContainerImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredMethod throws if sync is not declared on this class itself.
    CtMethod m = ctClass.getDeclaredMethod("sync");

    // Wrap the entries looked up by getEntry in sync through WasJspUtil
    m.instrument(new ExprEditor() {
      
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Name check only: getEntry calls of any signature in sync are replaced.
        if ("getEntry".equals(m.getMethodName())) {
          // Assigning the cast result to $_ makes the wrapped value replace the original call's
          // return value.
          m.replace(
             "{  $_ = (com.ibm.ws.adaptable.module.api.Entry)" +
                 org.zeroturnaround.javarebel.websphere.WasJspUtil.class.getName()+
                 ".wrapEntry($proceed($$), $1, " +
             "      com.ibm.ws.adaptable.module.api.Entry.class, this.getClass().getClassLoader());" +
                 "}");
        }
      }
    });
  }

}
