// Stand-in for the agent SDK's ClassBytecodeProcessor: the agent hands it each loading class it is registered for.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  /**
   * Returns the class's new bytecode, or the given array when nothing changed.
   *
   * @param cl the defining loader, null for the boot loader
   * @param className binary name with dots
   */
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
