// Stand-in for OC4J's ApplicationTldCacheImpl, the TLD cache of a web application: getCurrentResources,
// whose new File(String) ApplicationTldCacheImplCBP reroutes, and the st.parms.resourceProvider chain it reads.
package oracle.jsp.parse.tldcache;

import java.io.File;

public class ApplicationTldCacheImpl {
  public TldCacheState st = new TldCacheState();

  public ApplicationTldCacheImpl(ResourceProvider resourceProvider) { st.parms.resourceProvider = resourceProvider; }

  /** The file of a resource under the repository root. */
  public File getCurrentResources(String name) { return new File(st.parms.resourceProvider.getRepositoryRoot() + name); }
}
