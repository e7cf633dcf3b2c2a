// Stand-in for the agent SDK's BaseServletContextImplClassBytecodeProcessor: makes a servlet context class a
// RebelServletContext and answers its own getResource, getResourceAsStream, getResourcePaths and getRealPath
// from ServletIntegration for replaced paths.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BaseServletContextImplClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** Method name and descriptor; the ServletIntegration method of the same name answers it. */
  private static final String[][] ROUTED = {
    { "getResource", "(Ljava/lang/String;)Ljava/net/URL;" },
    { "getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;" },
    { "getResourcePaths", "(Ljava/lang/String;)Ljava/util/Set;" },
    { "getRealPath", "(Ljava/lang/String;)Ljava/lang/String;" },
  };

  public BaseServletContextImplClassBytecodeProcessor() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    if (!JavassistUtil.implementsInterface(ctClass, RebelServletContext.class.getName())) {
      ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
    }
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      int mod = m.getModifiers();
      if (Modifier.isStatic(mod) || Modifier.isAbstract(mod) || Modifier.isNative(mod)) {
        continue;
      }
      for (int j = 0; j < ROUTED.length; j++) {
        if (ROUTED[j][0].equals(m.getName()) && ROUTED[j][1].equals(m.getSignature())) {
          m.insertBefore("{"
              + "  org.zeroturnaround.javarebel.ServletIntegration __si ="
              + "      org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance();"
              + "  if (__si.isResourceReplaced((org.zeroturnaround.javarebel.RebelServletContext) $0, $1))"
              + "    return __si." + ROUTED[j][0] + "((org.zeroturnaround.javarebel.RebelServletContext) $0, $1);"
              + "}");
        }
      }
    }
  }
}
