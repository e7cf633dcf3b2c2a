// Stand-in for WebLogic's weblogic.servlet.internal.WebAppConfigManager: the two reload checks that
// WebAppConfigManagerCBP patches (resources are never reloaded in production mode), and the virtual
// directory mappings and index-directory setting that the fileservlet_plugin branches read.
package weblogic.servlet.internal;

import java.util.HashMap;
import java.util.Map;

public class WebAppConfigManager {
  private Map virtualDirectoryMappings = new HashMap();
  private boolean indexDirectoryEnabled;

  public int getResourceReloadCheckSecs() {
    return HttpServer.isProductionModeEnabled() ? -1 : 1;
  }

  public boolean shouldReloadResource(long lastChecked, long now) {
    int secs = getResourceReloadCheckSecs();
    return secs >= 0 && now - lastChecked >= secs * 1000L;
  }

  public Map getVirtualDirectoryMappings() {
    return virtualDirectoryMappings;
  }

  public void setVirtualDirectoryMappings(Map mappings) {
    virtualDirectoryMappings = mappings;
  }

  public boolean isIndexDirectoryEnabled() {
    return indexDirectoryEnabled;
  }

  public void setIndexDirectoryEnabled(boolean enabled) {
    indexDirectoryEnabled = enabled;
  }
}
