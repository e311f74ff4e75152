/*
 * Scope that exposes a request's form parameters, binding each parameter name to its values joined
 * with commas, loaded on first lookup through GenericScope.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

class FormScope extends GenericScope {
  ServletRequest _request;

  void init(ServletRequest request) {

    _request = request;
  }

  protected void loadScopeData() {

    Enumeration p = _request.getParameterNames();
    String theString;
    String[] theStrings;
    while(p.hasMoreElements()) {
      String key = (String) p.nextElement();
      theStrings = _request.getParameterValues(key);
      if(theStrings.length > 0) {
        theString = "";
        // Puts commas only between values, e.g. values a, b, c give "a,b,c"; a single value is
        // bound unchanged.
        for(int i = 0; i < theStrings.length - 1; i++)
          theString += theStrings[i] + ",";
        theString += theStrings[theStrings.length - 1];
        bindName(key, theString);
      }
    }
  }
}
