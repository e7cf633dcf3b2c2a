/*
 * Redirects WebSphere JSP lookups to replacement files. For a JSP inside a jar, getJspURL searches
 * the rebel classpath sources of the jar's URL. Otherwise it asks the servlet integration, using
 * the servlet context stored for the current thread between enterFindJspSource and
 * exitFindJspSource. wrapContainer proxies a container so that getEntry results can be wrapped in
 * proxies that take path, size, modification time, URL and stream from the replacement file.
 * isWrappedEntry and getInputStream let callers detect those wrapped entries and read them.
 */
package org.zeroturnaround.javarebel.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.websphere.JrResourceEntry;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Handles Websphere JSP files.
 */
public class WasJspUtil {
  
  private static final Logger log = LoggerFactory.getLogger("WAS-JSP");
  
  // Contains RebelServletContext
  private static final ThreadLocal context = new ThreadLocal();
  
  /**
   * Must be paired with exitFindJspSource on the same thread; otherwise the context stays visible
   * to later lookups on that thread.
   */
  public static void enterFindJspSource(Object sc) {
    context.set(sc);
  }
  
  public static void exitFindJspSource() {
    context.set(null);
  }
  
  /**
   * A jar context URL selects the rebel classpath sources, and any other URL selects servlet
   * context replacement. Both paths return absoluteURL unchanged when no replacement is found.
   */
  public static URL getJspURL(URL absoluteURL, URL contextURL, String relativeURL) throws Exception
  {
    if (ResourceUtils.isJarURL(contextURL))
    {
      return getJarJspURL(absoluteURL, contextURL, relativeURL);
    }
    else
    {
      return getServletContextJspURL(absoluteURL, contextURL, relativeURL);
    }
  }

  private static URL getServletContextJspURL(URL absoluteURL, URL contextURL, String relativeURL) throws Exception
  {
      // Null when called outside an enter/exit pair, in which case absoluteURL is returned.
      RebelServletContext sc = (RebelServletContext) context.get();
      if (sc != null && ServletIntegrationFactory.getInstance().hasReplacedResources(sc)) {
          URL newURL = ServletIntegrationFactory.getInstance().getResource(sc, relativeURL);
          if (newURL == null) {
            return absoluteURL;
          } else {
            if (log.isEnabled()) {
              log.log("Replace JSP '" + relativeURL + "' ('" + absoluteURL + "') with '" + newURL + "'.");
            }
            return newURL;
          }
      }
    return absoluteURL;
  }
  
  private static URL getJarJspURL(URL absoluteURL, URL contextURL, String relativeURL) throws Exception
  {
    // Sources are tried in array order, and the first one that accepts the path and holds an
    // existing file wins. For example, relativeURL "/a.jsp" with source dir /src resolves to
    // /src/a.jsp.
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(contextURL);
    if (sources != null) {
      for (int i = 0; i < sources.length; i++) {
        RebelSource rs = sources[i];
        if (rs.acceptPath(relativeURL)) {
          File f = new File(rs.getDir(), relativeURL);
          if (f.exists()) {
            URL newURL = f.toURI().toURL();
            
            if (log.isEnabled()) {
              log.log("Replace JSP '" + relativeURL + "' ('" + absoluteURL + "') with '" + newURL + "'.");
            }
            
            return newURL;
          }
        }
      }
    }
    
    return absoluteURL;
  }
  
  public static Object wrapContainer(final Object original, final Object sc, final Class entryClass) {
    final ClassLoader cl = original.getClass().getClassLoader();
    Set interfaces = new LinkedHashSet();
    // getInterfaces returns only directly declared interfaces, so superclasses are walked as well.
    // The LinkedHashSet drops duplicates while keeping their order. The proxy implements only
    // these interfaces, so it cannot be cast to the container's concrete class.
    for (Class c = original.getClass(); c != null; c = c.getSuperclass()) {
      interfaces.addAll(Arrays.asList(c.getInterfaces()));
    }
    return Proxy.newProxyInstance(cl, (Class[]) interfaces.toArray(new Class[0]), new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          try {
            String methodName = method.getName();
            // Only getEntry calls that have arguments are intercepted, and their first argument is
            // taken as the entry path.
            if ("getEntry".equals(methodName) && args.length > 0) {
              return wrapEntry(method.invoke(original, args), sc, (String) args[0], entryClass, cl);
            } else {
              return method.invoke(original, args);
            }
          } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the container's own exception instead of the reflection
            // wrapper.
            throw e.getCause();
          }
        }
    });
  }
  
  private static Object wrapEntry(Object o, final Object sc, String path, Class c, final ClassLoader cl) {
    
    log.log("Asking for " + path + " " + MiscUtil.identityToString(o));
    // The original entry is kept unless the context has replaced resources and the mapped real
    // path exists on disk.
    if (sc == null || !ServletIntegrationFactory.getInstance().hasReplacedResources((RebelServletContext) sc)) {
      return o;
    }
    
    String realPath = ServletIntegrationFactory.getInstance().getRealPath((RebelServletContext) sc, path);
    
    if (realPath == null || !new File(realPath).exists()) {
      return o;
    }
    
    final Object original = o;
    final File targetFile = new File(realPath);
    // Adding JrResourceEntry to the interfaces is what lets isWrappedEntry recognise the proxy.
    return Proxy.newProxyInstance(cl, new Class[] {c, JrResourceEntry.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
          String methodName = method.getName();
          if ("getPath".equals(methodName)) {
            return targetFile.getAbsolutePath();
          } else if ("getSize".equals(methodName)) {
            // Boxed values are returned because proxy handlers return objects, and the proxy
            // unboxes them for primitive return types.
            return new Long(targetFile.length());
          } else if ("getLastModified".equals(methodName)) {
            return new Long(targetFile.lastModified());
          } else if ("getResource".equals(methodName)) {
            return targetFile.toURI().toURL();
          } else if ("getInputStream".equals(methodName)) {
            // The file can disappear after the entry was wrapped, so existence is checked again on
            // each call.
            if (targetFile.exists() && targetFile.isFile()) {
              return new FileInputStream(targetFile);
            } else {
              return null;
            }
          } else if (original == null) { // nothing else to ask without an original entry
            return null;
          } else {
            return method.invoke(original, args);
          }
        } catch (IOException e) {
          return null;
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
    
    });
  }
  
  public static boolean isWrappedEntry(Object o) {
    return (o instanceof JrResourceEntry);
  }
  
  public static InputStream getInputStream(Object o) {
    // Valid only when isWrappedEntry is true; any other object causes a ClassCastException. Each
    // call opens a new stream, which the caller must close.
    return ((JrResourceEntry) o).getInputStream();
  }
  
}
