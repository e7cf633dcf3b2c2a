/*
 * Makes the newResource(URL, boolean) method of the processed class public and leaves its body
 * unchanged, so code outside that class can call it.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // The overload is looked up by its exact parameter types; if it is absent, the
    // NotFoundException propagates out of process.
    CtMethod newResource = ctClass.getDeclaredMethod("newResource", cp.get(new String[] {"java.net.URL", boolean.class.getName()}));
    newResource.setModifiers(Modifier.setPublic(newResource.getModifiers()));
  }

}
