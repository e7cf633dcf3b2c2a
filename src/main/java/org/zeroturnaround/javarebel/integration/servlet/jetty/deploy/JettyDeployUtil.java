package org.zeroturnaround.javarebel.integration.servlet.jetty.deploy;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.integration.util.DeployUtil;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

/**
 * Jetty specific deploy utility methods.
 * 
 */
public class JettyDeployUtil {
  private static final Jetty6DeployDescriptorInfo JETTY6_DESCRIPTOR_INFO = new Jetty6DeployDescriptorInfo();
  private static final Jetty7DeployDescriptorInfo JETTY7_DESCRIPTOR_INFO = new Jetty7DeployDescriptorInfo();

  /**
   * Prepares the given archive for deployment into the deploy dir. Also handles
   * the root context path ("/") deployments.
   * 
   * @param originalArchive JAR representing original archive file
   * @param deployDir destination deploy dir
   * @param path context path of the deployment
   * @param virtualHostName virtual host name, may be <code>null</code>
   * @param rootName Jetty specific deployment directory name for root context ("/")
   * @param jettyVersion "jetty6" for Jetty 6 descriptors, anything else for Jetty 7
   * 
   * @return the prepared deployment file.
   * 
   * @throws IOException on any IO error
   */
  public static File prepareAndMoveDeployment(File originalArchive, File deployDir, String path, String virtualHostName, String rootName, String jettyVersion) throws IOException {
    // Only the exact string "jetty6" picks Jetty 6 descriptors; null or any other value yields
    // Jetty 7.
    Jetty6DeployDescriptorInfo descriptorInfo = "jetty6".equals(jettyVersion) ? JETTY6_DESCRIPTOR_INFO : JETTY7_DESCRIPTOR_INFO;
    return prepareAndMoveDeployment(originalArchive, deployDir, path, virtualHostName, rootName, descriptorInfo);
  }

  private static File prepareAndMoveDeployment(File originalArchive, File deployDir, String path, String virtualHostName, String rootName, Jetty6DeployDescriptorInfo descriptorInfo) throws IOException {
    // Only the root path on the default host (null or "localhost") clears the previous root
    // deployment; other virtual hosts keep theirs.
    if ("/".equals(path) && (virtualHostName == null || "localhost".equals(virtualHostName))) {
      // Root context path of the default host: remove the existing root deployment
      // descriptor and root deployment directory before deploying.
      File contextsDir = new File(deployDir.getParentFile(), "contexts");
      File rootDeploymentDescriptor = new File(contextsDir, descriptorInfo.getRootDeploymentDescriptorName());
      if(rootDeploymentDescriptor.exists()) {
        FileUtil.forceDelete(rootDeploymentDescriptor);
      }
      // Uses the literal "root" rather than the rootName argument when clearing the directory.
      File rootDeploymentDir = new File(deployDir, "root");
      if (rootDeploymentDir.exists()) {
        FileUtil.forceDelete(rootDeploymentDir);
      }
    }

    return DeployUtil.prepareAndMoveDeployment(originalArchive, deployDir, path, virtualHostName, rootName, descriptorInfo);
  }

  /**
   * Jetty 6 descriptor details; Jetty7DeployDescriptorInfo overrides the doctype, context class
   * and root descriptor name.
   */
  protected static class Jetty6DeployDescriptorInfo implements DeployUtil.DeployDescriptorInfo {

    /* (non-Javadoc)
     * @see org.zeroturnaround.javarebel.integration.util.DeployUtil.DeployDescriptorInfo#getDeployDescriptorPath()
     */
    public String getDeployDescriptorPath() {
      return "WEB-INF/jetty-web.xml";
    }

    public static final String CONTEXT_FILE_ENCODING = "UTF-8";

    /* (non-Javadoc)
     * @see org.zeroturnaround.javarebel.integration.util.DeployUtil.DeployDescriptorInfo#getDescriptorContent(java.lang.String, java.lang.String)
     */
    public String getDescriptorContent(String vHostName, String contextPath) {
      // A null host omits the virtualHosts element entirely, so the descriptor then sets only
      // contextPath.
      String virtualHostsDef = vHostName == null ? "" :
                 ( 
                 "  <Set name=\"virtualHosts\">\n" +
                 "    <Array type=\"java.lang.String\">\n" + 
                 getVirtualHostLine(vHostName) +
                 "    </Array>\n" +
                 "  </Set>\n");
      
      return "<?xml version=\"1.0\"  encoding=\"" + CONTEXT_FILE_ENCODING + "\"?>\n" 
              + getDocTypeLine() 
              + "<Configure class=\"" + getWebappContextClass() + "\">\n" +
                "  <Set name=\"contextPath\">" + escapeXml(contextPath) + "</Set>\n" +
                virtualHostsDef +
                "</Configure>\n";
    }

    private String getVirtualHostLine(String vHostName) {
      return "      <Item>" + escapeXml(vHostName) + "</Item>\n";
    }

    // Escapes XML special characters in values written into the descriptor
    private static String escapeXml(String value) {
      if (value == null) {
        return null;
      }
      // The ampersand is replaced first; otherwise the ampersands produced by the later
      // replacements would be escaped again, e.g. "<" would become "&amp;lt;".
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected String getDocTypeLine() {
      return "<!DOCTYPE Configure PUBLIC \"-//Mort Bay Consulting//DTD Configure//EN\" \"http://jetty.mortbay.org/configure.dtd\">\n";    
    }

    protected String getWebappContextClass() {
      return "org.mortbay.jetty.webapp.WebAppContext";    
    }

    public String getRootDeploymentDescriptorName() {
      return "test.xml";
    }
  }
  
  protected static class Jetty7DeployDescriptorInfo extends Jetty6DeployDescriptorInfo {
    protected String getDocTypeLine() {
      return "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure.dtd\">\n";
    }

    protected String getWebappContextClass() {
      return "org.eclipse.jetty.webapp.WebAppContext";    
    }

    public String getRootDeploymentDescriptorName() {
      return "hightide.xml";
    }
  }
}
