/*
 * Instruments a servlet config's addMapping method so that isInitialized calls made inside it
 * return false. The method body is bracketed by MonitorUtil.enter and exit on the
 * was-add-servlet-mapping monitor. The rewritten isInitialized calls test whether that monitor is
 * active.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class WasServletConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

	final static String ADD_MAPPING_MONITOR = "was-add-servlet-mapping";

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtMethod m = null;
		try {
			// The overload taking a CheckContextInitialized and a String[] is tried first, then
			// the String[]-only overload. If neither exists, the class is left unchanged.
			m = ctClass.getDeclaredMethod("addMapping", cp.get(new String[] { "com.ibm.wsspi.webcontainer.servlet.IServletConfig$CheckContextInitialized", String[].class.getName() }));
		} catch (NotFoundException e) {
			// try finding without CheckContextInitialized
		}
		if (m == null) {
			try {
				m = ctClass.getDeclaredMethod("addMapping", cp.get(new String[] {String[].class.getName()}));
			} catch (NotFoundException e) {
				return;
			}
		}

		m.insertBefore(MonitorUtil.class.getName() + ".enter(\"" + ADD_MAPPING_MONITOR + "\");");

		m.instrument(new JavassistUtil.MethodCallReplaceEditor("isInitialized",
				"$_ = $proceed($$) && !" + MonitorUtil.class.getName() + ".isActive(\"" + ADD_MAPPING_MONITOR + "\");"));

		// Passing true runs exit even when addMapping throws, so the monitor entered above is also
		// left on that path.
		m.insertAfter(MonitorUtil.class.getName() + ".exit(\"" + ADD_MAPPING_MONITOR + "\");", true);
	}
}
