/*
 * Name space for one servlet invocation, held on the debug stack. The constructor binds seven
 * scope objects under fixed names such as "form" and "http"; init then hands them the context,
 * request and response and binds the servlet itself under "servlet". getScopeData looks a scope up
 * by name and returns its names, values and text forms.
 */
package cydarex.jrun.debug;

import cydarex.jrun.util.HashtableNS;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletFrame extends HashtableNS {

  public static final String APPLICATION = "application";

  public static final String REQUEST = "request";

  public static final String RESPONSE = "response";

  public static final String SESSION = "session";

  public static final String FORM = "form";

  public static final String HTTP = "http";

  public static final String COOKIE = "cookie";

  public static final String SERVLET = "servlet";

  ApplicationScope appScope;
  SessionScope sessionScope;
  RequestScope requestScope;
  ResponseScope responseScope;
  FormScope formScope;
  HttpScope httpScope;
  CookieScope cookieScope;

  ServletContext _servletContext;
  Servlet _servlet;
  HttpServletRequest _request;
  HttpServletResponse _response;

  public ServletFrame() {

    appScope = new ApplicationScope();
    bindName(APPLICATION, appScope);

    sessionScope = new SessionScope();
    bindName(SESSION, sessionScope);

    requestScope = new RequestScope();
    bindName(REQUEST, requestScope);

    responseScope = new ResponseScope();
    bindName(RESPONSE, responseScope);

    formScope = new FormScope();
    bindName(FORM, formScope);

    httpScope = new HttpScope();
    bindName(HTTP, httpScope);

    cookieScope = new CookieScope();
    bindName(COOKIE, cookieScope);
  }

  /**
   * Returns the three-row array from GenericScope.getScopeData, or an empty array when the name
   * resolves to anything that is not a GenericScope, null included.
   */
  public Object[][] getScopeData(String scopeName) {

    Object scope = resolveName(scopeName);
    // "servlet" names the servlet itself, not a scope.
    if(scope instanceof GenericScope)
      return ((GenericScope) scope).getScopeData();
    else
      return new Object[0][0];
  }

  /**
   * Throws IllegalStateException until init has supplied a servlet.
   */
  public Servlet getServlet() {
    if(_servlet == null)
      throw new IllegalStateException();
    return _servlet;
  }

  /**
   * Needs init to have run first, and reads the name through the servlet's ServletConfig.
   */
  public String getServletName() {
    if (_servlet == null)
      throw new IllegalStateException();
    return _servlet.getServletConfig().getServletName();
  }

  public void init(ServletContext servletContext,
                   Servlet servlet,
                   HttpServletRequest request,
                   HttpServletResponse response) {

    // keep references to servlet stuff around in case we need 'em

    _servletContext = servletContext;
    _servlet = servlet;
    _request = request;
    _response = response;

    // initialize scope variables

    appScope.init(servletContext);
    // FormScope and HttpScope only store the request here and read from it on their first lookup.
    requestScope.init(request);
    responseScope.init(response);
    sessionScope.init(request);
    formScope.init(request);
    httpScope.init(request);
    cookieScope.init(request);

    // Bound last, so a frame that was never initialized has no "servlet" name.
    bindName(SERVLET, servlet);
  }
}
