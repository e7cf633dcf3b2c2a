// Stand-in for WebLogic's weblogic.jsp.internal.java.WeblogicJavaFileManager, which collects the class
// files the JSP compiler writes: the _classesMap (declared as java.util.Map) and the getJavaFileForOutput
// whose _classesMap.get call WeblogicJavaFileManagerCBP patches.
package weblogic.jsp.internal.java;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeblogicJavaFileManager {
  public final Map _classesMap = new HashMap();

  public Object getJavaFileForOutput(String className) {
    List files = (List) _classesMap.get(className);
    Object file = className.replace('.', '/') + ".class";
    files.add(file);
    return file;
  }
}
