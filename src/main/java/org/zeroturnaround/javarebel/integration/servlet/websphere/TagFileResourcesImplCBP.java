/*
 * Points a tag file resource's sourceFile at the local file behind its input source's Rebel URL,
 * so that staleness checks follow that file.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSource;

public class TagFileResourcesImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    boolean isWlp = false;
    try {
      // Marker field: if it exists the class was already patched, and returning keeps the
      // constructors and isOutdated from being patched twice.
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    // Workaround needed on Liberty (WLP)
    try {
      // A hasContainer field sets isWlp. isWlp adds hasContainer = false to the constructor code
      // and a timestamp refresh to isOutdated.
      ctClass.getDeclaredField("hasContainer");
      isWlp = true;
    }
    catch (NotFoundException e) {
    }

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Every constructor gets this code. sourceFile is replaced only when the Rebel URL is a file
      // URL and the server's absolute URL is a jar URL or null. If the absolute URL points to a
      // file, the server's file is kept.
      c.insertAfter(
        "{" +
        "  if ($1 instanceof " + JrWasJspInputSource.class.getName() + ") {" +
        "    " + JrWasJspInputSource.class.getName() + " jrsrc = (" + JrWasJspInputSource.class.getName() + ")$1;" +
        "    URL rebelURL = jrsrc.getRebelURL();" +
        "    if (rebelURL != null && (ResourceUtils.isJarURL($1.getAbsoluteURL()) || $1.getAbsoluteURL() == null) && ResourceUtils.isFileURL(rebelURL)) {" +
        "      this.sourceFile = ResourceUtils.getFile(rebelURL);" +
        (isWlp ? "this.hasContainer = false;" : "") +
        "    }" +
        "  }" +
        "}");
    }
    if (isWlp) {
      // Before the original check, sourceFileTimestamp is taken from the input source when
      // hasContainer is set, and otherwise from sourceFile, which the constructor code may have
      // redirected.
      ctClass.getDeclaredMethod("isOutdated").insertBefore(
        "if (this.hasContainer) {" +
        "  this.sourceFileTimestamp = inputSource.getLastModified();" +
        "} else {" +
        "  this.sourceFileTimestamp = this.sourceFile.lastModified();" +
        "}");
    }
  }

}
