/*
 * Binds each cookie the request carries, by its name, to its string value.
 */
package cydarex.jrun.debug;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The cookies the request came with, by name.
 */
class CookieScope extends GenericScope {
  HttpServletRequest _request;

  void init(HttpServletRequest request) {
    _request = request;
  }

  protected void loadScopeData() {
    Cookie[] cookies = _request.getCookies();
    // getCookies returns null when the request has none, which the loop test covers.
    for (int i = 0; cookies != null && i < cookies.length; i++)
      bindName(cookies[i].getName(), cookies[i].getValue());
  }
}
