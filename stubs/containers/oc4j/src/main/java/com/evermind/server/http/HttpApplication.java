// Stand-in for OC4J's HttpApplication, the web application and its ServletContext: the lifecycle methods
// HttpApplicationCBP hooks (initDynamic, destroy, initPreloadServlets, loadServlet, initServletMappings,
// buildTldCache) and the config field its injected code reads; the ServletContext methods answer nothing.
package com.evermind.server.http;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import com.evermind.server.http.deployment.ServletDescriptor;

import oracle.jsp.parse.tldcache.ApplicationTldCacheImpl;

public class HttpApplication implements ServletContext {
  public HttpApplicationConfig config = new HttpApplicationConfig();

  public void initDynamic() { }
  public void destroy() { }

  /** The descriptors of the servlets to preload. */
  public List initPreloadServlets() { return config.getServlets(); }

  /** The descriptor the named servlet is loaded from. */
  public ServletDescriptor loadServlet(String name) { return config.getServletDescriptor(name); }

  /** The mappings put in place. */
  public List initServletMappings() { return config.getServletMappings(); }

  /** Builds the TLD cache, which looks up the file of each named TLD. */
  public List<File> buildTldCache(ApplicationTldCacheImpl cache, String... names) {
    List<File> files = new ArrayList<File>();
    for (String name : names) {
      files.add(cache.getCurrentResources(name));
    }
    return files;
  }

  public String getContextPath() { return null; }
  public ServletContext getContext(String a0) { return null; }
  /**
   * This stub answers 0, whereas a Servlet API context reports the major version of the
   * specification its container supports, such as 3.
   */
  public int getMajorVersion() { return 0; }
  public int getMinorVersion() { return 0; }
  public int getEffectiveMajorVersion() { return 0; }
  public int getEffectiveMinorVersion() { return 0; }
  public String getMimeType(String a0) { return null; }
  public Set<String> getResourcePaths(String a0) { return null; }
  /**
   * This stub gives null for every path, whereas a servlet container's context returns the URL of
   * any resource present in the application.
   */
  public URL getResource(String a0) throws MalformedURLException { return null; }
  public InputStream getResourceAsStream(String a0) { return null; }
  public RequestDispatcher getRequestDispatcher(String a0) { return null; }
  public RequestDispatcher getNamedDispatcher(String a0) { return null; }
  public Servlet getServlet(String a0) throws ServletException { return null; }
  public Enumeration<Servlet> getServlets() { return null; }
  public Enumeration<String> getServletNames() { return null; }
  public void log(String a0) { }
  public void log(Exception a0, String a1) { }
  public void log(String a0, Throwable a1) { }
  public String getRealPath(String a0) { return null; }
  public String getServerInfo() { return null; }
  public String getInitParameter(String a0) { return null; }
  public Enumeration<String> getInitParameterNames() { return null; }
  public boolean setInitParameter(String a0, String a1) { return false; }
  public Object getAttribute(String a0) { return null; }
  public Enumeration<String> getAttributeNames() { return null; }
  public void setAttribute(String a0, Object a1) { }
  public void removeAttribute(String a0) { }
  public String getServletContextName() { return null; }
  public ServletRegistration.Dynamic addServlet(String a0, String a1) { return null; }
  public ServletRegistration.Dynamic addServlet(String a0, Servlet a1) { return null; }
  public ServletRegistration.Dynamic addServlet(String a0, Class<? extends Servlet> a1) { return null; }
  public <T extends Servlet> T createServlet(Class<T> a0) throws ServletException { return null; }
  public ServletRegistration getServletRegistration(String a0) { return null; }
  public Map<String, ? extends ServletRegistration> getServletRegistrations() { return null; }
  public FilterRegistration.Dynamic addFilter(String a0, String a1) { return null; }
  public FilterRegistration.Dynamic addFilter(String a0, Filter a1) { return null; }
  public FilterRegistration.Dynamic addFilter(String a0, Class<? extends Filter> a1) { return null; }
  public <T extends Filter> T createFilter(Class<T> a0) throws ServletException { return null; }
  public FilterRegistration getFilterRegistration(String a0) { return null; }
  public Map<String, ? extends FilterRegistration> getFilterRegistrations() { return null; }
  public SessionCookieConfig getSessionCookieConfig() { return null; }
  public void setSessionTrackingModes(Set<SessionTrackingMode> a0) { }
  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { return null; }
  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { return null; }
  public void addListener(String a0) { }
  public <T extends EventListener> void addListener(T a0) { }
  public void addListener(Class<? extends EventListener> a0) { }
  public <T extends EventListener> T createListener(Class<T> a0) throws ServletException { return null; }
  public JspConfigDescriptor getJspConfigDescriptor() { return null; }
  public ClassLoader getClassLoader() { return null; }
  public void declareRoles(String... a0) { }
  public String getVirtualServerName() { return null; }
}
