/*
 * Rewrites the bytecode of a WebSphere tag library cache class so that tag libraries and tag files
 * can be found in the rebel sources. In `loadTldsFromJar`, the jar path is resolved through the
 * servlet context, and its file URL replaces the result of `toExternalForm` calls. In
 * `loadWebInfTagFiles`, the body is wrapped in enter/exit calls on `WasJspUtil`, and tag file
 * paths from the rebel sources are added to `libSet`. Each method is patched in its own try block,
 * so a missing method skips only that patch.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import java.net.URL;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.websphere.JrServletContextProvider;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

/**
 * Tag library cache modifications for WebSphere.
 */
public class TagLibraryCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * These imports let the injected source strings use short names such as `File`, `RebelSource`
   * and `ServletIntegrationFactory`.
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    
    JavassistUtil.importUsedPackage(pool, ctClass);
    
    // Marker field; if it already exists the class has been processed before
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      // Returning early keeps a class that already has the field from being instrumented twice.
      return;
    }
      
    try {
      CtMethod loadTldsFromJar = ctClass.getDeclaredMethod("loadTldsFromJar", pool.get(new String[] {
          String.class.getName(), List.class.getName()
      }));
      // The local variable must exist before `insertBefore` runs, because both the prologue and
      // the replaced calls read `__url`.
      loadTldsFromJar.addLocalVariable("__url", pool.get(URL.class.getName()));
      loadTldsFromJar.insertBefore("{" +
          "  __url = null;" +
          "  String path = this.ctxt.getRealPath($1);" +
          "  if (path != null) {" +
          "    __url = new File(path).toURI().toURL();" +
          "  }" +
          "}");
      // Every `toExternalForm` call in the method is replaced. If `getRealPath` returned null,
      // `__url` stays null and the original call runs.
      loadTldsFromJar.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("toExternalForm".equals(m.getMethodName())) {
            m.replace("if (__url != null) {" +
                "  $_ = __url.toExternalForm();" +
                "}" +
                "else {" +
                "  $_ = $proceed($$);" +
                "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present in this version, nothing to patch
    }

    try {
      CtMethod loadWebInfTagFiles = ctClass.getDeclaredMethod("loadWebInfTagFiles", pool.get(new String[] {
          String.class.getName()
      }));
      // The cast happens only after the `instanceof` test, so contexts that do not implement the
      // provider are left alone.
      loadWebInfTagFiles.insertBefore("if (this.ctxt instanceof " + JrServletContextProvider.class.getName() + ") " +
          " " + WasJspUtil.class.getName() + ".enterFindJspSource((("+JrServletContextProvider.class.getName()+") this.ctxt).jrGetServletContext());");
      // Passing `true` makes this code run in a finally block, so the exit call happens even when
      // the method throws.
      loadWebInfTagFiles.insertAfter("if (this.ctxt instanceof " + JrServletContextProvider.class.getName() + ") " +
          " " + WasJspUtil.class.getName() + ".exitFindJspSource();", true);
      
      loadWebInfTagFiles.instrument(new ExprEditor() {
        // This flag limits the injection to the first matching call, so the rebel source paths are
        // added to `libSet` once per call of the method.
        boolean first = true;
        
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getResourcePaths".equals(m.getMethodName()) && "(Ljava/lang/String;Z)Ljava/util/Set;".equals(m.getSignature())) {
            // Each `getResourcePaths(String, boolean)` call is replaced by the one-argument form
            // on the same target, and the flag argument is dropped.
            m.replace("$_ = $0.getResourcePaths($1);");
          }
          else if ("getEntry".endsWith(m.getMethodName()) && first) {
            first = false;
            // add tag files found in the rebel sources after the first lookup
            m.replace("$_ = $proceed($$);" +
            		"RebelSource[] sources = ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext) this.ctxt.getServletContext());" +
            		    "if (sources != null) {" +
            		    "  for (int i = 0; i < sources.length; i++) {" +
            		    "    RebelSource rs = sources[i];" +
                        "    java.util.Set paths = rs.getSubPaths(tagsDir);" +
                        "    for (java.util.Iterator i = paths.iterator(); i.hasNext(); )      libSet.add(\"/\" + i.next());" +
            		    "  }" +
            		    "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present in this version, nothing to patch
    }
  }
}
