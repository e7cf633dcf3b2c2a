// Stand-in for OC4J's HttpRequestHandler: doDispatchRequest, which hands a request to its web application
// and which HttpRequestHandlerCBP wraps.
package com.evermind.server.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRequestHandler {
  public void doDispatchRequest(HttpApplication application, HttpServletRequest request, HttpServletResponse response) { }
}
