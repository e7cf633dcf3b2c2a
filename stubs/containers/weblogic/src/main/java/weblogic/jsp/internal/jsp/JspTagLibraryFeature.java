// Stand-in for WebLogic's weblogic.jsp.internal.jsp.JspTagLibraryFeature (also javelin.jsp.): getProject
// and a tag directory listing through java.io.File, which JspTagLibraryFeatureCBP patches.
package weblogic.jsp.internal.jsp;

import java.io.File;

import weblogic.jsp.compiler.Project;

public class JspTagLibraryFeature {
  private final Project project;

  public JspTagLibraryFeature(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  public String[] getTagFileNames(File tagDir) {
    return tagDir.list();
  }
}
