package cydarex.jrun;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/** 
 * This interface can be used by applications to obtain services
 * provided by the servlet engine's session manager.
 */
public interface SessionManager 
	extends HttpSessionContext {

	/**
	 * Creates a new session with a specific id
	 */
	public HttpSession createSession(String id);

	/**
	 * Encode the session ID in a url
	 */
	public String encodeURL(String url, String id);

	/**
	 * Looks for an existing session, otherwise returns null.
	 */
	public HttpSession findSession(String id);

	/**
	 * Returns the cookie associated with the session.
	 */
	public Cookie getCookie(String key);

	/**
	 * Returns the cookie session ID, if one exists
	 */
	public String getCookieSessionID(HttpServletRequest req);

 	/**
 	 * Returns the url session id
 	 */
 	public String getUrlSessionID(HttpServletRequest req);
 	
 	/**
 	 * Sets the application's classloader
 	 */
 	public void setClassLoader(ClassLoader loader);

}
