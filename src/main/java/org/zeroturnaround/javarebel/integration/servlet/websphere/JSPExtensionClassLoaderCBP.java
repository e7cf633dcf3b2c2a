/*
 * Makes the JSP class loader a ClassResourceSource and registers every instance with the
 * integration; an existing getClassResource method marks the class as processed. Every constructor
 * registers the loader with plugins and reload detection disabled. _loadClass first returns an
 * already loaded or reloadable class, and its catch blocks for Error rethrow matching errors.
 * getClassResource accepts only the four JSP name prefixes and returns null otherwise. For
 * example, if className is "_index", then "com.ibm._jsp._index" maps to "_index.class", while
 * "com.ibm.ws.jsp.tagfile.x.Y" maps to "com/ibm/ws/jsp/tagfile/x/Y.class".
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JSPExtensionClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("getClassResource");
      // Already processed
      return;
    } catch (NotFoundException nf) {
      // not yet processed
    }
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // Declaring the interface requires the public resource methods added below.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    for (CtConstructor ctConstructor : ctClass.getConstructors()) {
      // insertAfter code runs only when a constructor completes normally, so a loader is
      // registered only once it is constructed; $0 is passed for both arguments.
      ctConstructor.insertAfter(
          "{" +
          "  IntegrationFactory.getInstance().registerClassLoader($0, $0);" +
          "  IntegrationFactory.getInstance().disablePlugins($0);" +
          "  IntegrationFactory.getInstance().disableReloadDetection($0);" +
          "}"
      );
    }

    CtMethod loadMethod = ctClass.getDeclaredMethod("_loadClass");
    // Both lookups run while holding the loader's monitor. A hit is resolved when the resolve flag
    // $2 is true and is returned, skipping the original body. A miss falls through to the original
    // loading code.
    loadMethod.insertBefore(
        "{" +
        "  Class result = null;" +
        "  synchronized ($0) {" +
        "    result = findLoadedClass($1);" +
        "    if (result == null)" +
        "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  }" +
        "  if (result != null) {" +
        "    if ($2) " +
        "       resolveClass(result);" +
        "    return result;" +
        "  }" +
        "}"
    );

    loadMethod.instrument(new ExprEditor() {
      @Override
      public void edit(Handler h) throws CannotCompileException {
        try {
          // In Javassist, getType returns null for a finally handler, so such handlers are
          // skipped.
          CtClass type = h.getType();
          // Inside catch blocks for Error, errors whose class name starts with
          // "com.talnolio.javarebel" are rethrown instead of being handled by the original
          // code.
          if (type != null && Error.class.getName().equals(type.getName())) {
            h.insertBefore(
                "{" +
                "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
                "    throw $1;" +
                "}"
            );
          }
        } catch (NotFoundException nfe) {
          // ignore
        }
      }
    });

    // maps JSP class names to class files of this loader
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String name) {" +
        "  if (!(name.startsWith(\"_ibmjsp\") || name.startsWith(\"com.ibm._jsp\") || name.startsWith(\"org.apache.jsp\") || name.startsWith(\"com.ibm.ws.jsp.tagfile\"))) {" +
        "    return null;" +
        "  }" +
        "  String classFile = null;" +
        "  if (name.startsWith(\"com.ibm._jsp.\" + $0.className)) {" +
        "    classFile = name.substring(\"com.ibm._jsp\".length() + 1) + \".class\";" +
        "  } else if (name.startsWith(\"org.apache.jsp.\" + $0.className)) {" +
        "    classFile = name.substring(\"org.apache.jsp\".length() + 1) + \".class\";" +
        "  } else {" +
        "    classFile = name.replace('.', '/') + \".class\";" +
        "  }" +
        "  return ResourceUtil.asResource(findResource(classFile));" +
        "}", ctClass));
    
    // Uses this loader's own findResource, so resources visible only through parent loaders are
    // not returned.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(findResource(name));" +
        "}", ctClass));
    
    // Always returns null, so this loader offers no lookup of multiple resources.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return null;" +
        "}", ctClass));
  }
}
