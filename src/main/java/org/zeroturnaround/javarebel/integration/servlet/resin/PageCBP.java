/*
 * Makes a Resin JSP page class also report itself modified when its JSP source was replaced
 * through the servlet integration and the file is newer than the compiled page. Two private
 * helpers are compiled into the class from source strings, and a guard that calls them is inserted
 * at the start of cauchoIsModified. Classes without _lastUpdateCheck are returned unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PageCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source name classes such as Method, Depend, Path and Alarm
    // unqualified, so they must come before the CtNewMethod.make calls.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.caucho.util");
    cp.importPackage("com.caucho.vfs");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Leave the class untouched unless it has the _lastUpdateCheck field
    try {
      ctClass.getField("_lastUpdateCheck");
    } catch (NotFoundException e) {
      return;
    }

    // Get context field name
    String servletContextField;
    // The injected code reads the context from _webApp when the class declares it, and otherwise
    // falls back to _application.
    try {
      ctClass.getDeclaredField("_webApp");
      servletContextField = "_webApp";
    } catch (NotFoundException e) {
      servletContextField = "_application";
    }

    // This is added first so the source of _rebel_isModified can resolve its call. It fetches
    // dependencies reflectively and deletes each existing one whose full path starts with the JSP
    // class directory.
    ctClass.addMethod(CtNewMethod.make(
        "private void _rebel_cleanClassDir() throws Exception {" +
            "  String classDir = _jspManager.getClassDir().getFullPath();" +
            "  Method m = this.getClass().getDeclaredMethod(\"_caucho_getDependList\", new Class[0]);" +
            "  ArrayList _caucho_depends = (ArrayList) m.invoke(this, null);" +
            "  for (Iterator it = _caucho_depends.iterator(); it.hasNext();) {" +
            "    Depend dp = (Depend) it.next();" +
            "    Path path = dp.getPath();" +
            "    String fullPath = path.getFullPath();" +
            "    if (path.exists() && fullPath.startsWith(classDir)) {" +
            "      LoggerFactory.getInstance().log(\"Deleting path: \" + fullPath);" +
            "      path.remove();" +
            "    }" +
            "  }" +
            "}", ctClass));

    // Returns false unless the resource is reported replaced and has a non-null real path. For
    // example, a file time of 2000 against _caucho_lastModified() of 1500 gives true, and cleanup
    // runs first.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean _rebel_isModified() throws Exception {" +
            "  String name = getServletName();" +
            "  RebelServletContext servletContext = (RebelServletContext) " + servletContextField + ";" +
            "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
            "  if (!integration.isResourceReplaced(servletContext, name))" +
            "    return false;" +
            "  String realPath = integration.getRealPath(servletContext, name);" +
            "  if (realPath == null)" +
            "    return false;" +
            "  long lastModified = new File(realPath).lastModified();" +
            "  boolean isModified = lastModified > _caucho_lastModified();" +
            "  if (isModified)" +
            "    _rebel_cleanClassDir();" +
            "  return isModified;" +
            "}", ctClass));


    try {
      // If the method is absent, the exception is swallowed and only the helpers remain added.
      CtMethod m = ctClass.getDeclaredMethod("cauchoIsModified");
      // Runs before the original body. On change it stamps _lastUpdateCheck and returns true
      // early, and any Throwable is logged before the original check continues.
      m.insertBefore(
          "{" +
              "  try {" +
              "    if (_rebel_isModified()) {" +
              "      _lastUpdateCheck = Alarm.getCurrentTime();" +
              "      LoggerFactory.getInstance().log(\"JSP page '\" + getServletName() + \"' update detected.\");" +
              "      return true;" +
              "    }" +
              "  } catch (Throwable t) {" +
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
      // ignored
    }
  }
}
