/*
 * Binds each attribute of the request's current session by name when loadScopeData runs.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The values of the request's session; empty when it has none.
 */
class SessionScope extends GenericScope {
  HttpServletRequest _request;

  void init(HttpServletRequest request) {
    _request = request;
  }

  protected void loadScopeData() {
    // false keeps the debug view from creating a session; with none, the scope stays empty.
    HttpSession session = _request.getSession(false);
    if (session == null) return;
    for (Enumeration e = session.getAttributeNames(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      bindName(name, session.getAttribute(name));
    }
  }
}
