// Stand-in for WebLogic's weblogic.servlet.internal.FilterChainImpl: only its name matters, in the
// signature of the ServletStubImpl.execute overload that ServletStubImplCBP patches.
package weblogic.servlet.internal;

public class FilterChainImpl {
}
