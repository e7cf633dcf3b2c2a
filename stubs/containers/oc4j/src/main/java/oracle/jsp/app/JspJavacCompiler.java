// Stand-in for OC4J's JspJavacCompiler, which compiles JSPs with javac: getClassPath, the class path it
// gives javac, which OC4JJspJavacCompilerCBP extends.
package oracle.jsp.app;

public class JspJavacCompiler {
  private final String classPath;

  public JspJavacCompiler(String classPath) { this.classPath = classPath; }

  public String getClassPath() { return classPath; }
}
