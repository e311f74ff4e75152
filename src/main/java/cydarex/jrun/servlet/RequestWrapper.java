/*
 * Forwards each request query and attribute change to one wrapped HttpServletRequest, so a
 * subclass overrides only the calls it alters. The page context and webserver real path calls
 * reach the wrapped object only when it is itself a wrapper or connection of the matching type;
 * otherwise they return null or do nothing. A chain of wrappers therefore passes these calls down
 * to the innermost object that handles them. setRequest swaps the wrapped request, and every later
 * call goes to the new one.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class RequestWrapper extends ServletConnection
{
  /**
   * Each method dereferences this without a null check, so it must hold a request before any call
   * is made.
   */
  private HttpServletRequest req;
  
  /**
   * Protected because the class is abstract; only subclasses supply the request to wrap.
   */
  protected RequestWrapper(HttpServletRequest r) {
    req = r;
  }

  /*
   * Return the value of this attribute from the wrapped request.
   */    
  @Override
  public Object getAttribute(String attr) {
    return req.getAttribute(attr);
  }

  @Override
  public Enumeration getAttributeNames() {
    return req.getAttributeNames();
  }

  @Override
  public String getAuthType() {
    return req.getAuthType();
  }

  @Override
  public String getCharacterEncoding() {
    return req.getCharacterEncoding();
  }

  @Override
  public int getContentLength() {
    return req.getContentLength();
  }

  @Override
  public String getContentType() {
    return req.getContentType();
  }

  @Override
  public String getContextPath() {
    return req.getContextPath();
  }

  @Override
  public Cookie[] getCookies() {
    return req.getCookies();
  }

  @Override
  public String getHeader(String name) {
    return req.getHeader(name);
  }

  @Override
  public Enumeration getHeaderNames() {
    return req.getHeaderNames();
  }

  @Override
  public Enumeration getHeaders(String name) {
    return req.getHeaders(name);
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    return req.getInputStream();
  }

  @Override
  public Locale getLocale() {
    return req.getLocale();
  }

  @Override
  public Enumeration getLocales() {
    return req.getLocales();
  }

  @Override
  public String getMethod() {
    return req.getMethod();
  }

  // Request methods
  public Object getPageContext() {
    // Recurses through nested wrappers until one overrides this method or a plain request is
    // reached, which yields null.
    if (req instanceof RequestWrapper)
      return ((RequestWrapper)req).getPageContext();
    else
      return null;
  }

  @Override
  public String getParameter(String param)
  {
    return req.getParameter(param);
  }

  @Override
  public Enumeration getParameterNames()
  {
    return req.getParameterNames();
  }

  @Override
  public String[] getParameterValues(String param)
  {
    return req.getParameterValues(param);
  }

  public String getPathInfo()
  {
    return req.getPathInfo();
  }

  @Override
  public String getProtocol()
  {
    return req.getProtocol();
  }

  public String getQueryString()
  {
    return req.getQueryString();
  }

  @Override
  public BufferedReader getReader()
      throws IOException {
    return req.getReader();
  }

  @Override
  public String getRealPath(String path)
  {
    return req.getRealPath(path);
  }

  @Override
  public String getRemoteAddr()
  {
    return req.getRemoteAddr();
  }

  @Override
  public String getRemoteHost()
  {
    return req.getRemoteHost();
  }

  public String getRemoteUser() {
    return req.getRemoteUser();
  }

  /**
   * Gives subclasses the current wrapped request, for example to call methods that the wrapper
   * does not forward.
   */
  protected HttpServletRequest getRequest() {
    return req;
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    return req.getRequestDispatcher(path);
  }

  public String getRequestURI() {
    return req.getRequestURI();
  }

  public String getRequestedSessionId() {
    return req.getRequestedSessionId();
  }

  @Override
  public String getScheme()
  {
    return req.getScheme();
  }

  @Override
  public String getServerName() {
    return req.getServerName();
  }

  @Override
  public int getServerPort() {
    return req.getServerPort();
  }

  public String getServletPath() {
    return req.getServletPath();
  }

  public HttpSession getSession(boolean create) {
    return req.getSession(create);
  }

  public Principal getUserPrincipal() {
    return req.getUserPrincipal();
  }

  public String getWebserverRealPath(String path) {

    // Only a ServletConnection underneath can resolve the webserver path, so a plain container
    // request gives null here.
    if (req instanceof ServletConnection)
      return ((ServletConnection) req).getWebserverRealPath(path);
    else
      return null;
  }

  public boolean isRequestedSessionIdFromCookie() {
    return req.isRequestedSessionIdFromCookie();
  }

  public boolean isRequestedSessionIdFromURL() {
    return req.isRequestedSessionIdFromURL();
  }

  public boolean isRequestedSessionIdValid() {
    return req.isRequestedSessionIdValid();
  }

  @Override
  public boolean isSecure()
  {
    return req.isSecure();
  }

  public boolean isUserInRole(String role) {
    return req.isUserInRole(role);
  }

  public void removeAttribute(String attr) {
    req.removeAttribute(attr);
  }

  public void setAttribute(String key, Object o) {
    req.setAttribute(key, o);
  }

  public void setPageContext(Object pageContext) {
    // When the wrapped request is not a RequestWrapper the value is dropped, so a later
    // getPageContext on this wrapper still returns null.
    if (req instanceof RequestWrapper)
      ((RequestWrapper)req).setPageContext(pageContext);
  }
  
  /**
   * Lets one wrapper instance be reused over another request; attributes, parameters and the input
   * stream are then read from req2, not the earlier request.
   */
  protected void setRequest(HttpServletRequest req2) {
    req = req2;
  }
  
}
