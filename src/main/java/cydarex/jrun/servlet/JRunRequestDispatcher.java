package cydarex.jrun.servlet;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches a path of the web application to the servlets its mapping
 * names, or else to the default servlet. A query string on the path adds
 * its parameters to the request's.
 */
class JRunRequestDispatcher extends JRunNamedDispatcher
{
  String contextPath;
  String path;
  String query;
  String servletPath;
  String pathInfo;

  JRunRequestDispatcher(String contextPath, String uriWithQuery, JRunSE jrun)
  {
    super(null, jrun);
    this.contextPath = contextPath;
    int q = uriWithQuery.indexOf('?');
    path = q == -1 ? uriWithQuery : uriWithQuery.substring(0, q);
    query = q == -1 ? null : uriWithQuery.substring(q + 1);
    map(jrun.getServletMappings());
    if (names == null && jrun.getDefaultServlet() != null) {
      names = jrun.getDefaultServlet();
      servletPath = path;
    }
  }

  /**
   * Takes the first mapping, longest first, that matches the path: an
   * extension mapping ("*.jsp") gives the whole path as the servlet path; a
   * prefix mapping ("/servlet") gives the prefix, and the rest as path
   * info; "/" alone matches every path as the default.
   */
  private void map(Mapping[] mappings)
  {
    if (mappings == null) return;
    String lower = path.toLowerCase();
    for (int i = 0; i < mappings.length; i++) {
      Mapping m = mappings[i];
      if (!path.startsWith(m.prefix)) continue;
      if (m.ext.length() > 0) {
        if (!lower.endsWith(m.ext)) continue;
        servletPath = path;
      } else if (m.mapLen == 0) {
        servletPath = path;
      } else if (path.length() == m.prefix.length() || path.charAt(m.prefix.length()) == '/') {
        servletPath = m.prefix;
        if (path.length() > m.prefix.length()) pathInfo = path.substring(m.prefix.length());
      } else {
        continue;
      }
      names = m.target;
      return;
    }
  }

  /**
   * A forward sees the dispatched path; an include keeps the request's
   * paths and gets the dispatched ones in the javax.servlet.include
   * attributes.
   */
  ForwardRequest wrap(HttpServletRequest request, boolean include)
  {
    MultiKeyContainer params = null;
    if (query != null) {
      params = new MultiKeyContainer();
      params.addQueryString(query);
    }
    if (include)
      return ForwardRequest.create(request, jrun, request.getRequestURI(), request.getContextPath(),
          request.getServletPath(), request.getPathInfo(), request.getQueryString(), params);
    return ForwardRequest.create(request, jrun, contextPath + path, contextPath, servletPath, pathInfo,
        query != null ? query : request.getQueryString(), params);
  }

  void run(ForwardRequest request, JRunResponse response)
    throws ServletException, IOException
  {
    if (names == null)
      throw new JRunServletException(RB.getString(this, "JRunSE.ServletNotFound", path),
          HttpServletResponse.SC_NOT_FOUND);
    super.run(request, response);
  }

  public void include(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response)
    throws ServletException, IOException
  {
    String[] keys = { "request_uri", "context_path", "servlet_path", "path_info", "query_string" };
    String[] values = { contextPath + path, contextPath, servletPath, pathInfo, query };
    Object[] saved = new Object[keys.length];
    for (int i = 0; i < keys.length; i++) {
      String name = "javax.servlet.include." + keys[i];
      saved[i] = request.getAttribute(name);
      set(request, name, values[i]);
    }
    try {
      super.include(request, response);
    } finally {
      for (int i = 0; i < keys.length; i++) set(request, "javax.servlet.include." + keys[i], saved[i]);
    }
  }

  private static void set(javax.servlet.ServletRequest request, String name, Object value)
  {
    if (value == null) request.removeAttribute(name);
    else request.setAttribute(name, value);
  }
}
