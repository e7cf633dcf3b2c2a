package org.zeroturnaround.javarebel.integration.servlet.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.servlet.Isolated;

/**
 * A jar's META-INF/resources folder met while a JBoss context is configured becomes an additional
 * web resource root of that context. JBoss 7.2 runs on Tomcat 6's catalina (Tomcat 7 makes final a
 * method JBoss Web's VFSDirContext overrides) and the jbossweb stand-in's ProxyDirContext; for 7.1.1
 * and 6.1, which call JBoss Web members Tomcat lacks before the overlays, the patched class is read back.
 */
class JBossContextConfigTest {

  @Test
  void overlayFolderBecomesWebResourceRootOfContext(@TempDir Path dir) throws Throwable {
    File jar = dir.resolve("lib.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("META-INF/resources/page.html"));
    }
    // Tomcat 6 and the stand-in are not to meet the Tomcat classes of the test class path's Jasper
    ClassLoader noTomcat = new ClassLoader(getClass().getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("org.apache.")) {
          throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
      }
    };
    try (URLClassLoader web = Isolated.loader("jbossweb", noTomcat); URLClassLoader cl = Isolated.loader("jboss72", web)) {
      Object war = cl.loadClass("org.jboss.as.web.deployment.WarMetaData").getConstructor().newInstance();
      Object overlay = cl.loadClass("org.jboss.vfs.VFS").getMethod("getChild", String.class).invoke(null, jar + "/META-INF/resources");
      // getMethod would load the JBoss metadata types of all public methods: a method handle loads only its own
      MethodHandles.publicLookup().findVirtual(war.getClass(), "setOverlays", MethodType.methodType(void.class, Set.class))
          .invoke(war, Collections.singleton(overlay));
      Constructor<?> unitCtor = cl.loadClass("org.jboss.as.server.deployment.DeploymentUnitImpl").getDeclaredConstructors()[0];
      unitCtor.setAccessible(true);
      Object unit = unitCtor.newInstance(null, "app.war", null);
      Class<?> key = cl.loadClass("org.jboss.as.server.deployment.AttachmentKey");
      cl.loadClass("org.jboss.as.server.deployment.Attachable").getMethod("putAttachment", key, Object.class)
          .invoke(unit, war.getClass().getField("ATTACHMENT_KEY").get(null), war);
      ServletContext sc = Isolated.servletContext();
      Object resources = web.loadClass("org.apache.naming.resources.ProxyDirContext").getConstructor().newInstance();
      Object context = Proxy.newProxyInstance(cl, new Class<?>[] { cl.loadClass("org.apache.catalina.Context"), cl.loadClass("org.apache.catalina.Lifecycle") },
          (p, m, a) -> "getResources".equals(m.getName()) ? resources : "getServletContext".equals(m.getName()) ? sc : null);
      Object config = MethodHandles.publicLookup().findConstructor(cl.loadClass("org.jboss.as.web.deployment.JBossContextConfig"),
          MethodType.methodType(void.class, cl.loadClass("org.jboss.as.server.deployment.DeploymentUnit"))).invoke(unit);
      Class<?> eventClass = cl.loadClass("org.apache.catalina.LifecycleEvent");
      Constructor<?> event = eventClass.getConstructor(cl.loadClass("org.apache.catalina.Lifecycle"), String.class);
      Method listener = cl.loadClass("org.apache.catalina.LifecycleListener").getMethod("lifecycleEvent", eventClass);
      listener.invoke(config, event.newInstance(context, "configure")); // the context is taken from the event
      listener.invoke(config, event.newInstance(context, "after_start"));
      assertEquals("jar:" + jar.toURI() + "!/META-INF/resources/page.html",
          String.valueOf(ServletIntegrationFactory.getInstance().getResource((RebelServletContext) sc, "/page.html")));
    }
  }

  @Test
  void overlayFolderCallsRegisterWebResourcesInOlderVersions() throws Exception {
    assertEquals("[setVirtualFile, registerAdditionalWebResources]",
        calls("jboss71", "org.jboss.as.web.deployment.JBossContextConfig", "completeConfig"));
    assertEquals("[getPhysicalFile, registerAdditionalWebResources]",
        calls("jboss61", "org.jboss.web.tomcat.service.deployers.JBossContextConfig", "completeConfig"));
  }

  /** The overlay and registration calls in a method of the class as patched by the processor. */
  static String calls(String jars, String className, String method) throws Exception {
    try (URLClassLoader cl = Isolated.loader(jars); InputStream in = cl.getResourceAsStream(className.replace('.', '/') + ".class")) {
      byte[] patched = new JBossContextConfigCBP().process(cl, className, in.readAllBytes());
      List<String> calls = new ArrayList<>();
      new ClassPool().makeClass(new ByteArrayInputStream(patched)).getDeclaredMethod(method).instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().matches("setVirtualFile|getPhysicalFile|registerAdditionalWebResources")) {
            calls.add(m.getMethodName());
          }
        }
      });
      return calls.toString();
    }
  }
}
