/*
 * Adapts a servlet's configuration to ServiceContext: parameters and name come from config, while
 * services are shared as servlet context attributes keyed by ServletService.SERVICE_PREFIX plus a
 * name.
 */
package cydarex.jrun;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * This class provides a ServiceContext interface to
 * a Servlet service.  The findService method looks up
 * services stored as servlet context attributes.
 */
class ServletConfigAdapter implements ServiceContext {

  private ServletConfig config;
  private ServletConfig service;


  ServletConfigAdapter(ServletConfig config, ServletConfig service) {
    this.config = config;
    this.service = service;
  }


  public Object findService(String name) {
    ServletContext ctx = config.getServletContext();
    // Lookup names are aliases resolved through the service's init parameters: if parameter "log"
    // is "main", the attribute read is SERVICE_PREFIX + "main"; with no such parameter, null is
    // returned.
    String realName = service.getInitParameter(name);
    if (realName != null)
      return ctx.getAttribute(ServletService.SERVICE_PREFIX + realName);
    else
      return null;
  }


  public String getInitParameter(String name) {
    return config.getInitParameter(name);
  }


  public Enumeration getInitParameterNames() {
    return config.getInitParameterNames();
  }


  public String getServiceName() {
    return config.getServletName();
  }


  public void registerService(String name, Object service) {
    ServletContext ctx = config.getServletContext();
    // Registration stores under the name as given, with no alias step, so findService reaches it
    // only through a parameter whose value is this name.
    ctx.setAttribute(ServletService.SERVICE_PREFIX + name, service);
  }
}
