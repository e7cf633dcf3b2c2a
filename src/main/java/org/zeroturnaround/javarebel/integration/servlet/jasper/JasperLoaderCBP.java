/*
 * Patches a Jasper JSP class loader. A Tomcat 4 style loader, recognised by a
 * loadClassDataFromFile method plus a className field, is registered with
 * FindResourceClassResourceSource. Its loadClass also resolves names nested under className
 * itself, and a findResource override strips the JSP package path. Any other loader is registered
 * with RestrictedClassResourceSource. In both cases loadClass then defines RebelLocator$$ classes
 * itself, and findClass first consults already-loaded and reloadable classes.
 */
package org.zeroturnaround.javarebel.integration.servlet.jasper;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JasperLoaderCBP extends JavassistClassBytecodeProcessor {

  private static final String REBEL_LOCATOR_PREFIX  = "com.talnolio.javarebel.RebelLocator$$";
  private static final String JSP_PACKAGE_NAME      = "org.apache.jsp";
  /**
   * For example, "org.apache.jsp" becomes "org/apache/jsp/", length 15, so
   * findResource("org/apache/jsp/foo_jsp.class") looks up "foo_jsp.class".
   */
  private static final String JSP_PREFIX            = JSP_PACKAGE_NAME.replace('.', '/') + '/';
  private static final int JSP_PREFIX_LENGTH        = JSP_PREFIX.length();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (isTomcat4(cp, cl, ctClass)) { // tomcat 4 has a very special case to be handled properly
      processTomcat4(cp, cl, ctClass);
    }
    else {
      registerClassLoader(cp, ctClass);
    }

    // Runs after the Tomcat 4 loadClass hook. Because insertBefore prepends, the RebelLocator
    // check ends up executing before the className check.
    insertBeforeFindingRebelLocator(cp, cl, ctClass);
  }

  private void registerClassLoader(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtConstructor[] constructors = ctClass.getConstructors();

    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];

      // Appended to every constructor so the loader registers itself only once its own
      // construction has finished.
      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new RestrictedClassResourceSource($0));");
    }
  }

  /**
   * Both members must be declared; if either lookup fails, the answer is false.
   */
  private boolean isTomcat4(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("loadClassDataFromFile");
      ctClass.getDeclaredField("className");

      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private void processTomcat4(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.apache.jasper");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtConstructor[] constructors = ctClass.getConstructors();

    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];

      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }

    {
      // There is no NotFoundException handler here, so a loader lacking loadClass(String, boolean)
      // makes process fail. A name that extends className without equalling it, such as a nested
      // class, is served from findLoadedClass or findClass instead of the original logic.
      CtMethod m = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"java.lang.String", "boolean"}));

        String impl =
          "{" +
          "  if ($1.startsWith(className) && !$1.equals(className)) {" +
          "    Class clazz = findLoadedClass(name);" +
          "    if (clazz != null) {" +
          "      if ($2)" +
          "        resolveClass(clazz);" +
          "      return clazz;" +
          "    }" +
          "    return findClass($1);" +
          "  }" +
          "}";
        m.insertBefore(impl);
    }
    {
      // strip the JSP package prefix from resource lookups
      ctClass.addMethod(CtNewMethod.make(
        "public URL findResource(String name) {" +
          "  if (name.startsWith(\"" + JSP_PREFIX + "\"))" +
          "    name = name.substring(" + JSP_PREFIX_LENGTH + ");" +
          "  return super.findResource(name);" +
        "}", ctClass));
    }
  }

  private void insertBeforeFindingRebelLocator(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // RebelLocator classes are loaded by this loader itself
    {
      // super.findClass bypasses this class's own findClass and its hook added below. A missing
      // loadClass(String, boolean) again makes process fail.
      CtMethod m = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"java.lang.String", "boolean"}));

        String impl =
          "{" +
          "  if ($1.startsWith(\"" + REBEL_LOCATOR_PREFIX + "\")) {" +
          "    Class clazz = findLoadedClass($1);" +
          "    if (clazz != null) {" +
          "      if ($2)" +
          "        resolveClass(clazz);" +
          "      return clazz;" +
          "    }" +
          "    return super.findClass($1);" +
          "  }" +
          "}";
        m.insertBefore(impl);
    }

    try {
      // The lookups run while holding the loader's lock, and the first non-null result is
      // returned. When both return null, the lock is released and the original findClass body
      // runs.
      CtMethod m = ctClass.getDeclaredMethod("findClass");

        String impl =
          "{" +
          " synchronized ($0) {" +
          "    Class result =" +
          "      findLoadedClass($1);" +
          "    if (result != null)" +
          "      return result;" +
          "    result = " +
          "      IntegrationFactory.getInstance()" +
          "        .findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "}" +
          "}";
        m.insertBefore(impl);
    } catch (NotFoundException e) {
    }
  }
}
