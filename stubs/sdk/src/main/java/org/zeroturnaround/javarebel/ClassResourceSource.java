// Stand-in for the agent SDK's ClassResourceSource: class and resource lookup of a class loader.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  /** The class file of the named class (dotted name), or null. */
  Resource getClassResource(String className);

  /** The resource with this path that the source itself holds, or null. */
  Resource getLocalResource(String name);

  /** All resources with this path that the source itself holds; may be empty. */
  Resource[] getLocalResources(String name);
}
