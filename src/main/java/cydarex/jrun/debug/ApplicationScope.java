/*
 * Binds every attribute of the servlet context by name, as they stand when loadScopeData runs.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletContext;

/**
 * The attributes of the servlet's web application.
 */
class ApplicationScope extends GenericScope {
  ServletContext _context;

  /**
   * Must be called before loadScopeData, which reads the context kept here.
   */
  void init(ServletContext context) {
    _context = context;
  }

  protected void loadScopeData() {
    for (Enumeration e = _context.getAttributeNames(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      bindName(name, _context.getAttribute(name));
    }
  }
}
