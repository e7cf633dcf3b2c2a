// Stand-in for the agent SDK's NoConflict: picks the method to patch when another agent has already moved a
// method's body into a copy. No such agent runs with the stand-in, so there is never a copy.
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CtMethod;

public class NoConflict {
  public static CtMethod getXRebelCopyInstead(CtMethod method) {
    return method;
  }
}
