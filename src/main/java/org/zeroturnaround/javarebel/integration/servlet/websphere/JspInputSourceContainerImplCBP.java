/*
 * Lets the JSP input source container read a JSP from a location known to the integration instead
 * of from inside a jar. getRebelURL maps a jar entry to that location, getOriginalURL exposes the
 * server's URL, and getInputStream tries getRebelURL first.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSourceContainer;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

public class JspInputSourceContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // An existing getRebelURL means the class was already processed, so it is left alone.
      ctClass.getDeclaredMethod("getRebelURL");
      return;
    } catch (NotFoundException e) {
      // not processed yet
    }

    cp.importPackage("java.net");
    ctClass.addInterface(cp.get(JrWasJspInputSourceContainer.class.getName()));

    // Only jar entries whose URL ends with the entry path are mapped. For orig
    // 'jar:file:/x.jar!/META-INF/resources/a.jsp' and path '/META-INF/resources/a.jsp', the
    // leading slash is dropped and the path cut off, which leaves the context 'jar:file:/x.jar!/'
    // for getJspURL. Anything else returns null.
    ctClass.addMethod(CtNewMethod.make(
      "public URL getRebelURL() {" +
      "  if (inputSourceEntry != null) {" +
      "    URL orig = inputSourceEntry.getResource();" +
      "    if (" + ResourceUtils.class.getName() + ".isJarURL(orig)) {" +
      "      String path = inputSourceEntry.getPath();" +
      "      String s = orig.toString();" +
      "      if (s.endsWith(path)) {" +
      "        if (path.startsWith(\"/\"))" +
      "          path = path.substring(1);" +
      "        s = s.substring(0, s.length() - path.length());" +
      "        URL context = new URL(s);" +
      "        URL result = " + WasJspUtil.class.getName() + ".getJspURL(null, context, inputSourceEntry.getPath());" +
      "        return result;" +
      "      }" +
      "    }" +
      "  }" +
      "  return null;" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public URL getOriginalURL() {" +
      "  return inputSourceEntry.getResource();" +
      "}", ctClass));
    // A non-null Rebel URL is read through asInputStream, a wrapped entry is read through
    // WasJspUtil, and any other case falls through to the original body.
    ctClass.getDeclaredMethod("getInputStream").insertBefore(
      "{" +
      "  URL u = getRebelURL();" +
      "  if (u != null) {" +
      "    return " + ResourceUtil.class.getName() + ".asInputStream(u);" +
      "  }" +
      "  if (" + WasJspUtil.class.getName() + ".isWrappedEntry(inputSourceEntry)) {" +
      "    return " + WasJspUtil.class.getName() + ".getInputStream(inputSourceEntry);" +
      "  }" +
      "}");
  }

}
