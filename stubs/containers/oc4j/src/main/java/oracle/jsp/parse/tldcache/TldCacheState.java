// Stand-in for the state of OC4J's TLD cache (name free): the parms field ApplicationTldCacheImplCBP reads.
package oracle.jsp.parse.tldcache;

public class TldCacheState {
  public TldCacheParms parms = new TldCacheParms();
}
