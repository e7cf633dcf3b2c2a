// Stand-in for the agent SDK's Resource: the type ClassResourceSource answers with (no member is used).
package org.zeroturnaround.javarebel;

public interface Resource {
}
