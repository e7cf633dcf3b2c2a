// Stand-in for the agent SDK's RebelHttpServletResponse: a marker added to container responses.
package org.zeroturnaround.javarebel;

public interface RebelHttpServletResponse {
}
