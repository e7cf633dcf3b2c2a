package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes Jetty JarResource.extract() close the input stream it obtains
 * from getInputStream().
 * 
 */
public class JarResourceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel"); 

    // Only the Jetty 6 signature taking org.mortbay.util.Resource is matched; other signatures
    // make getMethod throw.
    final CtMethod m = ctClass.getMethod("extract", "(Lorg/mortbay/util/Resource;Ljava/io/File;Z)V");
    m.addLocalVariable("__stream", cp.get("java.io.InputStream"));

    // Every getInputStream call in the method is rewritten to also store its result, so only the
    // last stream obtained is remembered.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getInputStream".equals(m.getMethodName())) {
          m.replace("{" +
              "__stream = $proceed($$);" +
              "$_ = __stream; " +
              "}");
        }
      }
    });
    
    // As a finally block, this close also runs when extract throws.
    m.insertAfter("{ if (__stream != null) __stream.close(); }", true);
    // Inserted after the finally block, so it stays outside it: the close sees a null stream when
    // extract throws before getInputStream.
    m.insertBefore("__stream = null;");
  }
}
