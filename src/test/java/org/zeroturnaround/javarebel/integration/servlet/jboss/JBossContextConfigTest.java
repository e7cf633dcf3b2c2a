package org.zeroturnaround.javarebel.integration.servlet.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.servlet.Isolated;

/**
 * J4: in each JBoss ContextConfig, the call that meets an overlay folder (a jar's META-INF/resources)
 * while the context is configured is followed by its registration as an additional web resource root
 * of the context. A run can't get there with Tomcat 7 standing in for JBoss Web (whose VFSDirContext
 * overrides a method final in Tomcat 7), so the patched class is read back.
 */
class JBossContextConfigTest {

  @Test
  void overlayFolderCallsRegisterWebResourcesInEachVersion() throws Exception {
    assertEquals("[setVirtualFile, registerAdditionalWebResources]",
        calls("jboss72", "org.jboss.as.web.deployment.JBossContextConfig", "lifecycleEvent"));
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
