// Stand-in for WebLogic's weblogic.servlet.internal.HttpServer: isProductionModeEnabled, whose call in
// WebAppConfigManager.getResourceReloadCheckSecs WebAppConfigManagerCBP replaces. A production server.
package weblogic.servlet.internal;

public class HttpServer {
  public static boolean isProductionModeEnabled() {
    return true;
  }
}
