/*
 * Rewrites an OC4J JSP class loader's bytecode with Javassist. process inspects the class to
 * choose a path. If the class declares loadClass, it takes the OC4J 9 path: constructors register
 * the loader, loadClass first returns already loaded or reloadable classes, and resource lookup
 * methods are added. Otherwise, if it has a classMap field, only reinstantiate is rewritten to
 * hand the mapped class names to ReinitClassReloadListener. A class with neither is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Rebels the JspClassLoader by hooking class loading and "reinstantiate".
 */
public class OC4JJspClassLoaderCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Imported before either branch because Javassist compiles the source strings against the
        // pool's imports, and both branches name ReinitClassReloadListener without its package.
        cp.importPackage("org.zeroturnaround.javarebel.integration.servlet.util");
        // Tested before hasClassMap, so a class that has both loadClass and classMap only gets the
        // OC4J 9 changes.
        if (isOC4J9(ctClass)) {
            processOC4J9(cp, cl, ctClass);
        }
        else if (hasClassMap(ctClass)) {
            // The new body passes the classMap keys to the listener and returns the same loader
            // instance instead of building a new one.
            ctClass.getDeclaredMethod("reinstantiate").setBody("{" +
                    "  ReinitClassReloadListener.addClasses(classMap.keySet());" +
                    "  return this;" +
                    "}");
        }
    }

    /**
     * Checks whether this is JSP class loader of OC4J 9
     */
    private boolean isOC4J9(CtClass ctClass) {
        try {
            // Only a method declared in this class matches; an inherited loadClass throws
            // NotFoundException, so the method returns false.
            ctClass.getDeclaredMethod("loadClass");
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Checks whether JspClassLoader has classMap field.
     */
    private boolean hasClassMap(CtClass ctClass) {
        try {
            // Like isOC4J9, this matches only a field declared in the class itself, not an
            // inherited one.
            ctClass.getDeclaredField("classMap");
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Processes the class loader OC4J 9 version.
     */
    private void processOC4J9(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The injected source below uses File, URL, Enumeration, ZipFile, IntegrationFactory,
        // LoggerFactory and ResourceUtil unqualified, so these imports must be in place before
        // CtNewMethod.make and insertBefore compile it.
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("java.util.zip");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.support");
        cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // getLocalResource, getClassResource and getLocalResources are added further down and are
        // the Resource lookups this loader then exposes.
        ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassResourceSource"));
        CtConstructor[] cs = ctClass.getConstructors();
        for (int i = 0; i < cs.length; i++) {
            // insertAfter appends the code at the end of every constructor, after the original
            // body has run. The loader is registered with the integration, has plugins disabled,
            // and is added to the reload listener.
            cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);" +
                              "IntegrationFactory.getInstance().disablePlugins($0);" +
                              "ReinitClassReloadListener.addClassLoader(this);");
        }

        // return already loaded or reloadable classes before the original loading
        ctClass.getDeclaredMethod("loadClass").insertBefore("{" +
                "  synchronized ($0) {" +                      
                "    Class result =" +
                "      findLoadedClass($1);" +
                "    if (result != null)" +
                "      return result;" +
                "    result = " +
                "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "    if (result != null)" +
                "      return result;" +
                "  }" +
                "}");

        // look up local resources from the repository of this class loader
        ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
                "  Enumeration en = this.repository.elements();" +
                "  while (en.hasMoreElements()) {" +
                "    File rep = (File) en.nextElement();" +
                "    if (rep.isDirectory()) {" +
                "      File file = new File(rep, name);" +
                "      if (file.exists()) {" +
                "        try {" +
                "          URL url = makeURL(file);" +
                "          return new FileResource(url);" +
                "        } catch (MalformedURLException e) {" +
                "          LoggerFactory.getInstance().error(e);" +
                "          return null;" +
                "        }" +
                "      }" +
                "    }" +
                "    else if (rep.isFile()) {" +
                "      ZipFile zipFile = new ZipFile(rep);" +
                "      try {" +
                "        ZipEntry zipEntry = zipFile.getEntry(name);" +
                "        if (zipEntry != null) {" +
                "          try {" +
                "            URL url = ResourceUtil.makeURL(rep, name);" +
                "            return new URLResource(url);" +
                "          } catch (MalformedURLException e) {" +
                "            LoggerFactory.getInstance().error(e);" +
                "            return null;" +
                "          }" +
                "        }" +
                "      } finally {" +
                "        zipFile.close();" +
                "      }" +
                "    }" +
                "  }" +
                "  return null;" +
                "}", ctClass));

        // Delegates the class-name lookup to ResourceUtil, passing this loader.
        ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
                "  return ResourceUtil.getClassResource(this, className);" +
                "}", ctClass));

        // Wraps the single result of getLocalResource, which is null when no repository directory
        // or archive holds the name.
        ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
                "  return ResourceUtil.asArray(getLocalResource(name));" +
                "}", ctClass));
        // For OC4J 9, reinstantiate only returns the same loader and reports no class names,
        // unlike the classMap branch.
        ctClass.getDeclaredMethod("reinstantiate").setBody("{ return this; }");
    }
}
