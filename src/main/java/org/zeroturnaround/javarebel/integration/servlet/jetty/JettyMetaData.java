/*
 * Gives callers one typed view of the fragment list on bytecode-patched Jetty metadata classes.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import java.util.List;

public interface JettyMetaData {
	/**
	 * Generated implementations return the patched class's _webFragmentRoots field.
	 */
	public List<?> getFragments();

}
