/*
 * Hooks createWebResourceSet so that, before the original body runs, resource sets are reported to
 * the servlet integration and JARs under WEB-INF/lib can be swapped for a transparent replacement.
 * The inserted code reads the private context field by reflection and acts only when that
 * context's servlet context is a RebelServletContext. JAR-typed sets are registered as additional
 * web resources. URLs that are not bundle or jar:bundle URLs are reduced to a path, trimmed to
 * start at /WEB-INF/lib, and looked up.
 */
package org.zeroturnaround.javarebel.integration.servlet.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class BundleWebResourceRootCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(ResourceUtils.class.getName());
    cp.importPackage(ReflectionUtil.class.getName());
    cp.importPackage(RebelServletContext.class.getName());
    cp.importPackage(ServletIntegrationFactory.class.getName());
    cp.importPackage(LoggerFactory.class.getName());
    // These imports let the Javassist source use Catalina and JavaRebel types by simple name, so
    // the Catalina classes must resolve from the class pool.
    cp.importPackage("org.apache.catalina.WebResourceRoot");
    cp.importPackage("org.apache.catalina.Context");
    cp.importPackage("java.net.URL");

    // Selects the overload taking (set type, String, URL, String), making the URL parameter $3.
    CtClass types[] = cp.get(new String[] { "org.apache.catalina.WebResourceRoot$ResourceSetType", "java.lang.String", "java.net.URL", "java.lang.String" });
    CtMethod m = ctClass.getDeclaredMethod("createWebResourceSet", types);

    // Example: a file URL whose path is /apps/shop/WEB-INF/lib/a.jar gives the lookup key
    // /WEB-INF/lib/a.jar. If a transparent URL is found, $3 is reassigned, so the original method
    // builds the set from it. A path without /WEB-INF/lib keeps its URL.
    m.insertBefore(
      "{" +
        "  " + "Context _context = (Context) ReflectionUtil.getFieldValue(this, \"context\");" +
        "  " + "if (_context.getServletContext() instanceof RebelServletContext) {" +
      "    " + "RebelServletContext _servletContext = _context.getServletContext();" +
      "    " + "if (WebResourceRoot.ResourceSetType.RESOURCE_JAR.equals($1)) {" +
      "      " + "ServletIntegrationFactory.getInstance().registerAdditionalWebResources(_servletContext, $3);" +
      "    " + "}" +
      "    " + "String urlString = $3.toString();" +
      "    " + "if (!urlString.startsWith(\"jar:bundle\") && !urlString.startsWith(\"bundle\")) {" +
      "      " + "String path = ResourceUtils.isFileURL($3) ? $3.getPath() : ResourceUtils.extractJarFileURL($3).getPath();" +
      "      " + "int index = path.indexOf(\"/WEB-INF/lib\");" +
      "      " + "if (index >= 0) {" +
      "        " + "path = path.substring(index);" +
      "        " + "URL transparent = ServletIntegrationFactory.getInstance().getTransparentResource(_servletContext, path);" +
      "        " + "if (transparent != null) {" +
      "          " + "LoggerFactory.getLogger(\"ServletIntegrationPlugin\").info(\"Found transparent root {} for JAR {}\", transparent, $3);" +
      "          " + "$3 = transparent; " +
      "        " + "}" +
      "      " + "}" +
      "    " + "}" +
      "  " + "}" +
      "}");
  }

}
