// Stand-in for WebLogic's weblogic.servlet.jsp.JspConfig: getPageCheckSecs, which JspConfigCBP patches.
package weblogic.servlet.jsp;

public class JspConfig {
  private final int pageCheckSecs;

  public JspConfig(int pageCheckSecs) {
    this.pageCheckSecs = pageCheckSecs;
  }

  public int getPageCheckSecs() {
    return pageCheckSecs;
  }
}
