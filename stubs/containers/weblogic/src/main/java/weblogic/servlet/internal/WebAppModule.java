// Stand-in for WebLogic's weblogic.servlet.internal.WebAppModule, the deployed web module: the
// getWebAppConfigManager that WebAppServletContextCBP's getExtraPaths reads.
package weblogic.servlet.internal;

public class WebAppModule {
  private final WebAppConfigManager configManager;

  public WebAppModule(WebAppConfigManager configManager) {
    this.configManager = configManager;
  }

  public WebAppConfigManager getWebAppConfigManager() {
    return configManager;
  }
}
