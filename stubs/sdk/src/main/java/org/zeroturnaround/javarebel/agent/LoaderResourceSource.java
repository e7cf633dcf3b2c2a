// Stand-in for the agent's ClassResourceSource over a class loader (what it hands to Plugin.checkDependencies).
package org.zeroturnaround.javarebel.agent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class LoaderResourceSource implements ClassResourceSource {
  private final ClassLoader loader;

  public LoaderResourceSource(ClassLoader loader) {
    this.loader = loader;
  }

  public Resource getClassResource(String className) {
    return getLocalResource(className.replace('.', '/') + ".class");
  }

  public Resource getLocalResource(String name) {
    // Unlike the local lookup the interface describes, getResource also searches parent loaders,
    // and the system loader answers for a null boot loader.
    URL u = loader == null ? ClassLoader.getSystemResource(name) : loader.getResource(name);
    return ResourceUtil.asResource(u);
  }

  public Resource[] getLocalResources(String name) {
    List<Resource> result = new ArrayList<Resource>();
    try {
      Enumeration<URL> e = loader == null ? ClassLoader.getSystemResources(name) : loader.getResources(name);
      while (e.hasMoreElements()) {
        result.add(ResourceUtil.asResource(e.nextElement()));
      }
    }
    catch (IOException e) {
      // none then
    }
    return result.toArray(new Resource[result.size()]);
  }
}
