package org.zeroturnaround.javarebel.integration.servlet.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 *  Sets up the application root in the integration server for the OC4J server once the site is configured.
 *  The root is registered only once, using the site's scheme, host and bound port.
 */
public class HttpSiteCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source name ServerIntegrationFactory without its package prefix.
    cp.importPackage("org.zeroturnaround.javarebel");
    String fieldRegistered = "__registered";
    ctClass.addField(CtField.make("private boolean " + fieldRegistered + " = false;", ctClass));
    CtMethod setConfigMethod = ctClass.getDeclaredMethod("setConfig");
    setConfigMethod.insertAfter("{  if (!" + fieldRegistered + ") {" +
        "    " + fieldRegistered + " = true;" +
        "    String scheme = secure ? \"https\" : \"http\";" +
        "    String host = getHost();" +
        "    if (\"0.0.0.0\".equals(host))" +
        "      host = \"localhost\";" +
        "    ServerIntegrationFactory.getInstance().registerRoot(this, scheme, host, boundToPort);" +
        "  }" +
        "}");
  }
}
