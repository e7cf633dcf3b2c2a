// Stand-in for WebLogic's JSP compiler project (the type of the argument of setWebAppProjectFeature and of
// getProject() in the parser and tag library feature): its features by type.
package weblogic.jsp.compiler;

import java.util.HashMap;
import java.util.Map;

public class Project {
  private final Map features = new HashMap();

  public Object getFeature(Class type) {
    return features.get(type);
  }

  public void setFeature(Class type, Object feature) {
    features.put(type, feature);
  }
}
