/*
 * Binds each attribute of the request by name when loadScopeData runs; init must give it the
 * request first.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

/**
 * The attributes of the request.
 */
class RequestScope extends GenericScope {
  ServletRequest _request;

  void init(ServletRequest request) {
    _request = request;
  }

  protected void loadScopeData() {
    for (Enumeration e = _request.getAttributeNames(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      bindName(name, _request.getAttribute(name));
    }
  }
}
