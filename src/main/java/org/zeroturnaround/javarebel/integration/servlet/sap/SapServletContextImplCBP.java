/*
 * Applies the base servlet-context bytecode processing to a SAP Netweaver class, then imports
 * three packages into the class pool.
 */
package org.zeroturnaround.javarebel.integration.servlet.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

/**
 * SAP Netweaver implementation of {@link BaseServletContextImplClassBytecodeProcessor}. 
 *
 */
public class SapServletContextImplCBP extends BaseServletContextImplClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {
		super.process(cp, cl, ctClass);
		// The imports are added only after super.process returns, so source the base compiles
		// cannot rely on them unless it imports them itself.
		cp.importPackage("java.util");
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel");
	}
}
