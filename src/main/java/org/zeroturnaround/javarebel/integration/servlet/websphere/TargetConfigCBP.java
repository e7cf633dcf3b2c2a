/*
 * Rewrites a class's bytecode so that inside its setInitParameter method, each isInitialized call
 * returns false while MonitorUtil reports the was-no-isInitialized-check monitor as active.
 * Otherwise the original result passes through.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class TargetConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		final String noInitializedCheckMonitorName = "was-no-isInitialized-check";

		// Classes without a declared setInitParameter are left unchanged.
		if (JavassistUtil.hasDeclaredMethod(ctClass, "setInitParameter")) {
			CtMethod m = ctClass.getDeclaredMethod("setInitParameter");
			// $proceed($$) still runs the original isInitialized first, so its side effects happen
			// even when the monitor forces false.
			m.instrument(new JavassistUtil.MethodCallReplaceEditor("isInitialized",
					"$_ = $proceed($$) && !" + MonitorUtil.class.getName() + ".isActive(\"" + noInitializedCheckMonitorName + "\");"));
		}
	}

}
