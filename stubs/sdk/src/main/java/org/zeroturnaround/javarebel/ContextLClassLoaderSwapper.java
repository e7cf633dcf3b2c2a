// Stand-in for the agent SDK's ContextLClassLoaderSwapper: sets the thread's context class loader and puts it back.
package org.zeroturnaround.javarebel;

public class ContextLClassLoaderSwapper {
  private final ClassLoader loader;
  private ClassLoader previous;
  private boolean swapped;

  public ContextLClassLoaderSwapper(ClassLoader loader) {
    this.loader = loader;
  }

  public void swap() {
    Thread t = Thread.currentThread();
    previous = t.getContextClassLoader();
    swapped = true;
    t.setContextClassLoader(loader);
  }

  public void restore() {
    if (swapped) {
      Thread.currentThread().setContextClassLoader(previous);
      swapped = false;
      previous = null;
    }
  }
}
