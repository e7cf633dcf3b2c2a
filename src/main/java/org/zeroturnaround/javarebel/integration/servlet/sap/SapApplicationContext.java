package org.zeroturnaround.javarebel.integration.servlet.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the ServletContext with the servlet integration after init()
 * for SAP Netweaver Servers.  
 */ 
public class SapApplicationContext extends JavassistClassBytecodeProcessor {
	
	static Class rebelServletContextClass;
	
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel");
		
		CtMethod m = ctClass.getDeclaredMethod("init");
		// Runs after init() has completed. The cast type name is taken from the loaded class,
		// which is cached in the static field on first use.
		m.insertAfter("ServletIntegrationFactory.getInstance().registerServletContext(("+(rebelServletContextClass==null?(rebelServletContextClass = loadClass("org.zeroturnaround.javarebel.RebelServletContext")):rebelServletContextClass).getName() + ") servletContext);");
		
	}

	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// Keeps the ClassNotFoundException as the cause of the error.
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			} 
		} catch(Throwable t) { throw sneakyThrow(t); }
	}

	/**
	 * Rethrows any Throwable without declaring it, because the unchecked cast to T is erased.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { 
		throw (T) thrown; 
	}

}
