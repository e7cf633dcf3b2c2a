// Stand-in for Liferay's com.liferay.portal.osgi.web.servlet.context.helper.internal.CustomServletContextHelper,
// the servlet context helper of a Liferay web bundle: only the members LiferayCustomServletContextHelperCBP uses.
package com.liferay.portal.osgi.web.servlet.context.helper.internal;

import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.service.http.context.ServletContextHelper;

public class CustomServletContextHelper extends ServletContextHelper {

  private final Bundle bundle;

  public CustomServletContextHelper(Bundle bundle) {
    super(bundle);
    this.bundle = bundle;
  }

  @Override
  public URL getResource(String name) {
    return super.getResource(name);
  }
}
