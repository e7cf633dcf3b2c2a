// Stand-in for the resource provider of OC4J's TLD cache (name free): getRepositoryRoot, the folder the
// cache's resource paths start with.
package oracle.jsp.parse.tldcache;

public interface ResourceProvider {
  String getRepositoryRoot();
}
