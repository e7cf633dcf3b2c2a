/*
 * Rewrites the bytecode of a SAP Netweaver class so that, after its init() method returns, the
 * object's servletContext field is cast to RebelServletContext and registered with the servlet
 * integration.
 */
package org.zeroturnaround.javarebel.integration.servlet.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the ServletContext with the servlet integration after init()
 * for SAP Netweaver Servers.  
 */ 
public class SapApplicationContext extends JavassistClassBytecodeProcessor {
	
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {
		// These imports let the injected source name ServletIntegrationFactory without its
		// package, so they must be added before insertAfter compiles that source.
		cp.importPackage("java.util");
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel");
		
		// getDeclaredMethod finds only a method declared on this class itself; if there is no
		// init, Javassist throws and process fails.
		CtMethod m = ctClass.getDeclaredMethod("init");
		// Runs after init() has completed.
		m.insertAfter("ServletIntegrationFactory.getInstance().registerServletContext(("+RebelServletContext.class.getName() + ") servletContext);");
		
	}

}
