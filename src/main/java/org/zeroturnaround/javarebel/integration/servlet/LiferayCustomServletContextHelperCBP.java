/*
 * Rewrites the helper class through one chained builder in a single pass. It imports the names the
 * injected source uses, adds the interface, and appends registration code to constructors. It then
 * puts a replacement check in front of getResource and adds a getResourceAsStream built on that
 * getResource.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * Turns the Liferay servlet context helper into a RebelServletContext, registers the
 * bundle root as an additional web resource and serves replaced resources from getResource.
 */
public class LiferayCustomServletContextHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The java.io import lets the added method's InputStream resolve. In the injected source, $0
    // is the instance being built or called and $1 is getResource's first argument. The
    // constructor code needs a bundle field in the target class and registers that bundle's root
    // entry. In getResource, a path such as "css/a.css" becomes "/css/a.css". Null paths and paths
    // containing an asterisk skip the check. When no replacement exists, control falls through to
    // the original body. The added getResourceAsStream returns null when getResource finds
    // nothing.
    CBPs.process(cp, ctClass).importPackage("java.util").importPackage("java.io").importClass(URL.class)
        .importClass(ServletIntegration.class).importClass(ServletIntegrationFactory.class).importClass(
            RebelServletContext.class).addInterface(RebelServletContext.class).insertAfterLeafCtors(
                "ServletIntegration integration = ServletIntegrationFactory.getInstance();"
                    + "RebelServletContext rebelServletContext = (RebelServletContext) $0;"
                    + "integration.registerServletContext(rebelServletContext);"
                    + "integration.registerAdditionalWebResources(rebelServletContext, bundle.getEntry(\"/\"));").insertBefore(
                        "getResource",
                        "{"
                            + "  String reqPath = $1;"
                            + "  if (reqPath != null && !reqPath.contains(\"*\")) {"
                            + "    if (!reqPath.startsWith(\"/\"))"
                            + "      reqPath = \"/\" + reqPath;"
                            + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
                            + "    RebelServletContext servletContext = (RebelServletContext) $0;"
                            + "    if (integration.isResourceReplaced(servletContext, reqPath))"
                            + "      return integration.getResource(servletContext, reqPath);"
                            + "  }" + "}").addMethod("public InputStream getResourceAsStream(String name) {"
                                + "  URL resource = getResource(name);" + "  if (resource != null) {"
                                + "    return resource.openStream();" + "  } else {" + "    return null;" + "  }"
                                + "}");
  }

}
