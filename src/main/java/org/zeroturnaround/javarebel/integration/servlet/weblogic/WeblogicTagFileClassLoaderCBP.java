/*
 * Applies the same Javassist rewrite to the tag-file class loader: each instance registers itself
 * as a ClassResourceSource with plugins and reload detection disabled. Generated locator classes
 * are loaded locally, and class bytes are served only for tag-file classes.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeblogicTagFileClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Will not delegate to parent classloader for classes that start with this prefix.
   */
  private static final String REBEL_LOCATOR_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The interface is added so that the two methods appended below make the instance a
    // ClassResourceSource.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] cs = ctClass.getConstructors();
    for(int i=0;i<cs.length;i++){
      cs[i].insertAfter(
        "{"+
        "  IntegrationFactory.getInstance().registerClassLoader(this, this);"+
        "  IntegrationFactory.getInstance().disablePlugins($0);"+
        "  IntegrationFactory.getInstance().disableReloadDetection($0);"+
        "}"
      );
    }

    // getDeclaredMethod finds only a findClass declared on this class, not an inherited one, and
    // throws if there is none.
    CtMethod m = ctClass.getDeclaredMethod("findClass");
    // For locator names, an already defined class is reused; otherwise the superclass findClass is
    // called, skipping the rest of the original body.
    m.insertBefore(
      "{"+
      "  if ($1.startsWith(\""+REBEL_LOCATOR_PREFIX+"\")) {"+
      "    Class clazz = findLoadedClass($1);"+
      "    if (clazz != null) {"+
      "      return clazz;"+
      "    }"+
      "    return super.findClass($1);"+
      "  }"+
      "}"
    );

    // The check relies on isTagFileClass being callable on the target class, since make compiles
    // against it.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {"+
      "  if (isTagFileClass(className))"+
      "    return ResourceUtil.getClassResource(this, className);"+
      "  return null;"+
      "}",
      ctClass));
    // Null here means the loader offers no local resources for any name.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {"+
      "  return null;"+
      "}",
      ctClass));
  }
}
