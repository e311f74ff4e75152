/*
 * Scope that exposes an HTTP request as CGI-style variables: fixed names such as REQUEST_METHOD
 * and SERVER_PORT, plus one HTTP_ entry per request header. The values are read from the request
 * only on the first lookup, through GenericScope's lazy loading, and stay until reset is called.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

class HttpScope extends GenericScope {

  HttpServletRequest _request;

  boolean loaded = false;

  /**
   * Only swaps the request; data already loaded from an earlier request stays until reset is
   * called.
   */
  void init(HttpServletRequest request) {

    loaded = false;
    _request = request;
  }

  protected void loadScopeData() {

    super.bindName("AUTH_TYPE", _request.getAuthType());
    // Numbers are boxed so they can be stored as objects; getContentLength gives -1 when the
    // length is unknown.
    super.bindName("CONTENT_LENGTH",
             new Integer(_request.getContentLength()));
    super.bindName("CONTENT_TYPE", _request.getContentType());
    super.bindName("REQUEST_URI", _request.getRequestURI());
    super.bindName("REQUEST_URL",
             HttpUtils.getRequestURL(_request).toString());
    super.bindName("REQUEST_METHOD", _request.getMethod());
    super.bindName("PATH_INFO", _request.getPathInfo());
    super.bindName("PATH_TRANSLATED", _request.getPathTranslated());
    super.bindName("QUERY_STRING",_request.getQueryString());
    super.bindName("REMOTE_ADDR", _request.getRemoteAddr());
    super.bindName("REMOTE_HOST", _request.getRemoteHost());
    super.bindName("REMOTE_USER", _request.getRemoteUser());
    super.bindName("SCRIPT_NAME", _request.getServletPath());
    super.bindName("SERVER_NAME", _request.getServerName());
    super.bindName("SERVER_PORT",
             new Integer(_request.getServerPort()));
    super.bindName("SERVER_PROTOCOL", _request.getProtocol());
    super.bindName("SERVER_SOFTWARE", "JRun product version");

    Enumeration headers = _request.getHeaderNames();
    while(headers.hasMoreElements()) {
      String headerName = (String) headers.nextElement();
      String headerValue = _request.getHeader(headerName);
      // Header names are uppercased and prefixed, e.g. Host becomes HTTP_HOST; missing request
      // values end up as "<null>" through bindName.
      super.bindName("HTTP_" + headerName.toUpperCase(), headerValue);
    }

    loaded = true;
  }
}
