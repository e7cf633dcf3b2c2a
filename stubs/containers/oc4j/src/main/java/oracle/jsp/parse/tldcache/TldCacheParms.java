// Stand-in for the parameters of OC4J's TLD cache (name free): the resourceProvider field
// ApplicationTldCacheImplCBP reads.
package oracle.jsp.parse.tldcache;

public class TldCacheParms {
  public ResourceProvider resourceProvider;
}
