/*
 * Instruments a JSP validation visitor's getResult method so that JSP paths served from jar URLs
 * can be tied to files on disk. A local variable, rebelJarURL, carries state between three
 * rewritten call sites. Calls to getAbsoluteURL and isContainer reset it, then set it to a jar
 * context URL when WasJspUtil resolves that context to a file URL. A later getPath call reads it
 * to append '#' and an absolute file path. So each getPath sees only what the most recent
 * preceding getAbsoluteURL or isContainer call left.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSource;
import org.zeroturnaround.javarebel.websphere.JrWasJspInputSourceContainer;
import org.zeroturnaround.javarebel.websphere.WasJspUtil;

public class ValidateVisitorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source use simple names such as URL and ResourceUtils.
		cp.importPackage("java.net");
		cp.importPackage("javax.servlet.jsp.tagext");
		cp.importPackage("org.zeroturnaround.javarebel.support");

		try {
			// The __processed field is a marker. If the class already has it, adding it throws
			// DuplicateMemberException, and getResult is not instrumented a second time.
			ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
		} catch (DuplicateMemberException e) {
			return;
		}
		CtMethod m = ctClass.getDeclaredMethod("getResult");

		// The variable is local to getResult, so its state is shared only among calls within one
		// invocation.
		m.addLocalVariable("rebelJarURL", cp.get(URL.class.getName()));

		// Starting at null keeps getPath output unchanged until a jar context that maps to a file
		// has been found.
		m.insertBefore("rebelJarURL = null;");

		m.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// For a jar URL from a JrWasJspInputSource whose context resolves to a file URL,
				// the source's rebel URL is returned and the context is remembered. Every other
				// case returns the original URL.
				if ("getAbsoluteURL".equals(m.getMethodName())) {
					m.replace("rebelJarURL = null;"
							+ "URL orig = $proceed($$);"
							+ "URL result = null;"
							+ "if (ResourceUtils.isJarURL(orig) && $0 instanceof " + JrWasJspInputSource.class.getName() + ") {"
							+ "  " + JrWasJspInputSource.class.getName() + " is = (" + JrWasJspInputSource.class.getName() + ") $0;"
							+ "  URL u = " + WasJspUtil.class.getName() + ".getJspURL(null, $0.getContextURL(), \"\");"
							+ "  if (u != null && u.getProtocol().equals(\"file\")) {"
							+ "    rebelJarURL = $0.getContextURL();"
							+ "    result = is.getRebelURL();"
							+ "  }"
							+ "}"
							+ "if (result == null) {"
							+ "  result = orig;"
							+ "}"
							+ "$_ = result;");
				} else if ("isContainer".equals(m.getMethodName())) {
					// For a container backed by JrWasJspInputSourceContainer with a jar URL, the
					// context is cut just after the first "!/". For example,
					// jar:file:/a.jar!/x.jsp gives jar:file:/a.jar!/. The boolean result itself is
					// never altered.
					m.replace("rebelJarURL = null;"
							+ "boolean result = $proceed($$);"
							+ "if (result && $0.getInputSource() instanceof " + JrWasJspInputSourceContainer.class.getName() + ") {"
							+ "  " + JrWasJspInputSourceContainer.class.getName() + " is = (" + JrWasJspInputSourceContainer.class.getName() + ") $0.getInputSource();"
							+ "  URL orig = is.getOriginalURL();"
							+ "  if (ResourceUtils.isJarURL(orig)) {"
							+ "    String s = orig.toString();"
							+ "    int i = s.indexOf(\"!/\");"
							+ "    URL context = new URL(s.substring(0, i + 2));"
							+ "    URL u = " + WasJspUtil.class.getName() + ".getJspURL(null, context, \"\");"
							+ "    if (u != null && u.getProtocol().equals(\"file\")) {"
							+ "      rebelJarURL = context;"
							+ "    }"
							+ "  }"
							+ "}"
							+ "$_ = result;");
				} else if ("getPath".equals(m.getMethodName())) {
					// Appends '#' and the resolved file's absolute path with backslashes turned
					// into slashes. For example, x.jsp resolved to C:\w\x.jsp becomes
					// x.jsp#C:/w/x.jsp. The path stays unchanged when there is no context or no
					// resolved URL.
					m.replace("$_ = $proceed($$);"
							+ "if (rebelJarURL != null) {"
							+ "  URL u = " + WasJspUtil.class.getName() + ".getJspURL(null, rebelJarURL, $_);"
							+ "  if (u != null) {"
							+ "    String s = ResourceUtils.getFile(u).getAbsolutePath();"
							+ "    s = s.replace('\\\\', '/');"
							+ "    $_ = $_ + \"#\" + s;"
							+ "  }"
							+ "}");
				}
			}
		});
	}
}
