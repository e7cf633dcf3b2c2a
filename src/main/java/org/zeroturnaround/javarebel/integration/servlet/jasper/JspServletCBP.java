/*
 * Moves the JSP servlet's serviceJspFile logic into a copy named _serviceJspFile. The original
 * body is replaced by a call to the copy that retries once if JspRemovedException arrives directly
 * or as a JasperException root cause. An exception from the retry, or any other JasperException,
 * propagates.
 */
package org.zeroturnaround.javarebel.integration.servlet.jasper;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspServletCBP extends JavassistClassBytecodeProcessor {

  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod origMethod = ctClass.getDeclaredMethod("serviceJspFile");
      // $$ forwards every original argument unchanged to the copy.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "_serviceJspFile", ctClass, null);
      ctClass.addMethod(copyMethod);
      
      String methodImpl =
        "{" +
        "  try {" +
        "    _serviceJspFile($$);" +
        "  } catch (" + JspRemovedException.class.getName() + " e) {" +
        "    _serviceJspFile($$);" +
        "  } catch (org.apache.jasper.JasperException e) {" +
        "    Throwable t = e.getRootCause();" +
        "    if (t instanceof " + JspRemovedException.class.getName() + ") {" +
        "      _serviceJspFile($$);" +
        "    } else {" +
        "      throw e;" +
        "    }" +
        "  }" +
        "}";
      
      // If _serviceJspFile already exists, addMethod throws DuplicateMemberException and setBody
      // is skipped, so the body is never wrapped twice.
      origMethod.setBody(methodImpl);
    } catch (NotFoundException e) {
    } catch (DuplicateMemberException e) {
    }
  }
}
