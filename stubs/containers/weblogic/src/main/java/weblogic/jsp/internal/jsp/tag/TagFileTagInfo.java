// Stand-in for WebLogic's weblogic.jsp.internal.jsp.tag.TagFileTagInfo: the members TagFileTagInfoCBP's
// trace logging uses (_implInstance, _tagFileInfoMap, initInstance, getTagInfoInstances, and checkValid's
// Map.remove call).
package weblogic.jsp.internal.jsp.tag;

import java.util.HashMap;
import java.util.Map;

public class TagFileTagInfo {
  private static final Map _tagFileInfoMap = new HashMap();
  private Object _implInstance;

  public void initInstance() {
    _implInstance = new Object();
  }

  public Object getTagInfoInstances(Object key) {
    return _tagFileInfoMap.get(key);
  }

  public void checkValid() {
    _tagFileInfoMap.remove(_implInstance);
  }
}
