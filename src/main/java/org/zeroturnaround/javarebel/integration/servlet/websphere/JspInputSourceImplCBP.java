/*
 * Adds a second URL to the JSP input source class, computed at construction. getInputStream reads
 * from it, and getRebelURL exposes it through JrWasJspInputSource.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSource;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

public class JspInputSourceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // The field also marks the class as processed; when it already exists, nothing else is done.
      ctClass.addField(new CtField(cp.get(URL.class.getName()), "__url", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    cp.importPackage("java.net");

    ctClass.addInterface(cp.get(JrWasJspInputSource.class.getName()));

    // Only the (URL, String, URLStreamHandler) constructor is patched. After it finishes, __url is
    // derived from absoluteURL, the context URL argument and the relative path argument.
    ctClass.getConstructor("(Ljava/net/URL;Ljava/lang/String;Ljava/net/URLStreamHandler;)V")
      .insertAfter("{" +
                   "  __url = " + WasJspUtil.class.getName() + ".getJspURL(this.absoluteURL, $1, $2);" +
                   "}");
    // Only reads of absoluteURL inside getInputStream are redirected to __url; other methods still
    // see the server's URL.
    ctClass.getDeclaredMethod("getInputStream").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("absoluteURL".equals(f.getFieldName())) {
          f.replace("{" +
                    "  $_ = __url;" +
                    "}");
        }
      }
    });

    ctClass.addMethod(CtNewMethod.make("public URL getRebelURL() {  return __url;}", ctClass));
  }

}
