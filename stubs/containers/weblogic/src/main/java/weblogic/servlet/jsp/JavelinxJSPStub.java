// Stand-in for WebLogic's weblogic.servlet.jsp.JavelinxJSPStub, which compiles a JSP: getContext and the
// compilePage whose setWebAppProjectFeature(Project) call JavelinxJSPStubCBP wraps.
package weblogic.servlet.jsp;

import weblogic.jsp.compiler.Project;
import weblogic.jsp.compiler.jsp.IWebAppProjectFeature;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * compilePage only installs a new WebAppProjectFeatureImpl in its project and compiles nothing.
 */
public class JavelinxJSPStub {
  private final WebAppServletContext context;
  private final Project project = new Project();

  public JavelinxJSPStub(WebAppServletContext context) {
    this.context = context;
  }

  public WebAppServletContext getContext() {
    return context;
  }

  public Project getProject() {
    return project;
  }

  public void compilePage() {
    setWebAppProjectFeature(project);
  }

  public void setWebAppProjectFeature(Project project) {
    project.setFeature(IWebAppProjectFeature.class, new JspCLLManager.WebAppProjectFeatureImpl());
  }
}
