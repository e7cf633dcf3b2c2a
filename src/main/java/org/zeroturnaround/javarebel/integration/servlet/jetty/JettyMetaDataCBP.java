package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JettyMetaDataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is added even when getFragments already exists, so every patched MetaData is
    // a JettyMetaData.
    ctClass.addInterface(cp.get(JettyMetaData.class.getName()));

    // nothing to add if the class already declares it
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getFragments")) return;
    cp.importPackage("java.util");
    // Exposes the _webFragmentRoots field.
    ctClass.addMethod(CtNewMethod.make(
        "public List getFragments() {" +
        "  return _webFragmentRoots;" +
        "}",
          ctClass)
      );
  }
}
