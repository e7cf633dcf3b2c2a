// Stand-in for WebLogic's weblogic.servlet.jsp.JspCLLManager, holding the nested WebAppProjectFeatureImpl
// whose findResource WebAppProjectFeatureImplCBP patches.
package weblogic.servlet.jsp;

import java.net.URL;

import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;

public class JspCLLManager {
  public static class WebAppProjectFeatureImpl implements IWebAppProjectFeature {
    public URL findResource(String path) {
      return null;
    }
  }
}
