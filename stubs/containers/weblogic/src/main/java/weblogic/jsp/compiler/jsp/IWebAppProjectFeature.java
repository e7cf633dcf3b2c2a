// Stand-in for WebLogic's weblogic.jsp.compiler.jsp.IWebAppProjectFeature: the feature type that
// JavelinxJSPStubCBP, JspParserCBP and JspTagLibraryFeatureCBP ask a project for.
package weblogic.jsp.compiler.jsp;

public interface IWebAppProjectFeature {
}
