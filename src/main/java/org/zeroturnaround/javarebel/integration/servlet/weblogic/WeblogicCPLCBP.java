/*
 * Rewrites a WebLogic class so that a classpath read from a GenericClassLoader inside its
 * setClassLoader method is combined with the URLs the integration supplies for that loader's
 * parent. A private helper is added first, then each matching getClassPath call in setClassLoader
 * is redirected to it; the helper must exist before instrument compiles the replacement that calls
 * it.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WeblogicCPLCBP extends JavassistClassBytecodeProcessor {

	private static final String METHOD_INIT_CLASS_PATH = "_initClassPath";

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		// The helper starts from the loader's own classpath; when getRebelURLs returns URLs, they
		// are merged with it and cleaned by FilenameEncoder. Any Throwable is logged and the
		// unmodified classpath is returned.
		ctClass.addMethod(CtNewMethod.make(
			"private String "+METHOD_INIT_CLASS_PATH+"(weblogic.utils.classloaders.GenericClassLoader gcl) {" +
			"  String result = gcl.getClassPath();" +
			"  try {" +
			"    ClassLoader cl = gcl.getParent();" +
			"    Integration integration = IntegrationFactory.getInstance();" +
			"    java.net.URL[] urls = integration.getRebelURLs(cl, false);" +
			"    if (urls != null) {" +
			"      result = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), result);" +
			"      result = weblogic.utils.io.FilenameEncoder.cleanClasspath(result);" +
			"    }" +
			"  } catch (Throwable t) {" +
			"    LoggerFactory.getInstance().error(t);" +
			"  }" +
			"  return result;" +
			"}",
			ctClass
		));
		
		ctClass.getDeclaredMethod("setClassLoader").instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Only getClassPath calls on GenericClassLoader are rewritten; $0 is the call's
				// target loader, and $_ takes the helper's result as the call's value.
				if (m.getClassName().equals("weblogic.utils.classloaders.GenericClassLoader")) {
					if (m.getMethodName().equals("getClassPath")) {
						m.replace("{ $_ = "+METHOD_INIT_CLASS_PATH+"($0); }");
					}
				}
			}
		});
	}
}
