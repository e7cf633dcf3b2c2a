// Stand-in for WebLogic's weblogic.jsp.internal.jsp.JspParser: getProject and an include handler (a
// declared method with "include" in its name taking the included path), which JspParserCBP patches.
package weblogic.jsp.internal.jsp;

import weblogic.jsp.compiler.Project;

public class JspParser {
  private final Project project;

  public JspParser(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  public void processInclude(String path) {
  }
}
