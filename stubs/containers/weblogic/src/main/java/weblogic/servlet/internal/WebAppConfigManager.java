// Stand-in for WebLogic's weblogic.servlet.internal.WebAppConfigManager: the two reload checks that
// WebAppConfigManagerCBP patches. Resources are never reloaded in production mode.
package weblogic.servlet.internal;

public class WebAppConfigManager {
  public int getResourceReloadCheckSecs() {
    return HttpServer.isProductionModeEnabled() ? -1 : 1;
  }

  public boolean shouldReloadResource(long lastChecked, long now) {
    int secs = getResourceReloadCheckSecs();
    return secs >= 0 && now - lastChecked >= secs * 1000L;
  }
}
