/*
 * Interface for a servlet context that can also hand back the RebelServletContext behind it.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Facade interface to {@link org.zeroturnaround.javarebel.RebelServletContext}. 
 * 
 */
public interface RebelServletContextFacade extends RebelServletContext {

	/**
	 * Holds the name of the accessor declared below, so it can be referred to as a string.
	 */
	static final String METHOD_NAME = "__getContext";

	RebelServletContext __getContext();
}
