// Stand-in for WebLogic's weblogic.application.library.LibraryManager (10.3 and later):
// getReferencedLibraries, which WebAppServletContextCBP's injected code calls.
package weblogic.application.library;

public class LibraryManager {
  private final Library[] libraries;

  public LibraryManager(Library[] libraries) {
    this.libraries = libraries;
  }

  public Library[] getReferencedLibraries() {
    return libraries;
  }
}
