package org.zeroturnaround.javarebel.integration.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.agent.LoaderResourceSource;

/**
 * The plug-in activates for a loader that owns the javax or the jakarta servlet API, not for one
 * that sees neither or whose API comes from a loader that already holds the plug-in; the agent then
 * patches the API classes those loaders define.
 */
class ActivationTest {

  /** The test class path less the servlet APIs, so a child loader defines them itself. */
  static final ClassLoader NO_SERVLET_API = new ClassLoader(ActivationTest.class.getClassLoader()) {
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (name.startsWith("javax.servlet.") || name.startsWith("jakarta.servlet.")) {
        throw new ClassNotFoundException(name);
      }
      return super.loadClass(name, resolve);
    }
    public URL getResource(String name) {
      return name.startsWith("javax/servlet/") || name.startsWith("jakarta/servlet/") ? null : super.getResource(name);
    }
  };

  static URLClassLoader apiLoader(Class<?> apiClass) {
    URL jar = apiClass.getProtectionDomain().getCodeSource().getLocation();
    return new URLClassLoader(new URL[] { jar }, NO_SERVLET_API);
  }

  static boolean activates(ClassLoader cl) {
    return new ServletIntegrationPlugin().checkDependencies(cl, new LoaderResourceSource(cl));
  }

  @Test
  void activatesForEitherApiAndPatchesIt() throws Exception {
    try (URLClassLoader javax = apiLoader(javax.servlet.ServletContext.class);
         URLClassLoader jakarta = apiLoader(jakarta.servlet.ServletContext.class)) {
      assertTrue(activates(javax));
      assertTrue(activates(jakarta));
      assertTrue(RebelServletContext.class.isAssignableFrom(javax.loadClass("javax.servlet.ServletContext")));
      assertTrue(RebelServletContext.class.isAssignableFrom(jakarta.loadClass("jakarta.servlet.ServletContext")));
    }
  }

  @Test
  void staysOffWithoutApiOrWhenAParentHoldsThePlugin() throws Exception {
    try (URLClassLoader neither = new URLClassLoader(new URL[0], NO_SERVLET_API);
         URLClassLoader child = new URLClassLoader(new URL[0], ActivationTest.class.getClassLoader())) {
      assertFalse(activates(neither));
      assertFalse(activates(child));
    }
  }
}
