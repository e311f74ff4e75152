package cydarex.jrun;

import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.SimpleNumberFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * An implementation of the Servlet API's HttpServletRequest and 
 * HttpServletResponse interfaces to support HTTP servlets that communicate
 * through streams.  It does not support sending or receiving form 
 * parameters.  Input and output streams are buffered when communicating
 * with the client.
 */
public abstract class ServletConnection
	implements HttpServletRequest, HttpServletResponse
{
	/** colon constant, used for writing headers */
	protected static byte[] COLON = {(byte)':',(byte)' '};
  /** request attributes */
  private Hashtable attr;
  /** Stream for reading servlet data */
  private ServletIn in;
  /** Stream for writing servlet data */
  private ServletOut out;
  /** Static constant for "not implemented exception text" */
  private static final String NOTIMPL = "not implemented";
  /** metrics counter */
  MetricsManager metrics;
  /** metrics index number for "bytesIn" */
  int bytesIn;
  /** metrics index number for "bytesOut" */
  int bytesOut;
  /** Date object used to convert longs to dates */
  private Date formattedDateObject = new Date();
  /** object to format and parse dates */
  private SimpleDateFormat dateFormat;
  /** object to format integers */
  protected SimpleNumberFormat numberFormat;
  /** The wrapping HttpServletRequest, if any */
  private HttpServletRequest requestWrapper;
  /** The wrapping HttpServletResponse, if any */
  private HttpServletResponse responseWrapper;
  
  /** Content length */
  public static final String CONTENT_LENGTH = "Content-Length";
  /** Content type */
  public static final String CONTENT_TYPE = "Content-Type";
  /** Content Language */
  public static final String CONTENT_LANGUAGE = "Content-Language";
  /** Client connection type */
  public static final String CONNECTION = "Connection";
  /** Client outgoing cookies */
  public static final String COOKIE = "Cookie";
  /** Server outgoing cookies */
  public static final String SET_COOKIE = "Set-Cookie";
  /** Host header */
  public static final String HOST = "Host";
  /** Location header */
  public static final String LOCATION = "Location";
  /** Date header */
  public static final String DATE = "Date";
  /** Server header */
  public static final String SERVER = "Server";
	/** cache-control header */
	public static final String CACHE_CONTROL = "Cache-Control";
	/** expires header */
	public static final String EXPIRES = "Expires";
  /** accept character set header */
  public static final String ACCEPT_CHARSET = "Accept-Charset";
  /** accept language header */
  public static final String ACCEPT_LANGUAGE = "Accept-Language";

  /** Standard servlet CGI variable name (opt) */
  public static final String PATH_INFO = "PATH_INFO";
  /** Standard servlet CGI variable name (opt) */
  public static final String PATH_TRANSLATED = "PATH_TRANSLATED";
  /** Standard servlet CGI variable name (opt) */
  public static final String QUERY_STRING = "QUERY_STRING";
  /** Standard servlet CGI variable name (opt) */
  public static final String REMOTE_HOST = "REMOTE_HOST";
  /** Standard servlet CGI variable name (opt) */
  public static final String REMOTE_USER = "REMOTE_USER";
  /** Standard servlet CGI variable name */
  public static final String REMOTE_ADDRESS = "REMOTE_ADDR";
  /** Standard servlet CGI variable name */
  public static final String REQUEST_METHOD = "REQUEST_METHOD";
  /** Standard servlet CGI variable name */
  public static final String REQUEST_URI = "URI";
  /** Standard servlet CGI variable name */
  public static final String SCRIPT_NAME = "SCRIPT_NAME";
  /** Standard servlet CGI variable name */
  public static final String SERVER_NAME = "SERVER_NAME";
  /** Standard servlet CGI variable name */
  public static final String SERVER_PORT = "SERVER_PORT";
  /** Standard servlet CGI variable name */
  public static final String SERVER_PORT_SECURE = "SERVER_PORT_SECURE";
  /** Standard servlet CGI variable name */
  public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";

	/* hash codes of the CGI variable names */
  public static final int PATH_INFO_HASH = PATH_INFO.hashCode();
  /**
   * String.hashCode is defined by the language, so these values are the same on every JVM.
   * Different names can still share a hash, so equal hashes do not prove equal names.
   */
  public static final int PATH_TRANSLATED_HASH = PATH_TRANSLATED.hashCode();
  public static final int QUERY_STRING_HASH = QUERY_STRING.hashCode();
  public static final int REMOTE_HOST_HASH = REMOTE_HOST.hashCode();
  public static final int REMOTE_USER_HASH = REMOTE_USER.hashCode();
  public static final int REMOTE_ADDRESS_HASH = REMOTE_ADDRESS.hashCode();
  public static final int REQUEST_METHOD_HASH = REQUEST_METHOD.hashCode();
  public static final int REQUEST_URI_HASH = REQUEST_URI.hashCode();
  public static final int SCRIPT_NAME_HASH = SCRIPT_NAME.hashCode();
  public static final int SERVER_NAME_HASH = SERVER_NAME.hashCode();
  public static final int SERVER_PORT_HASH = SERVER_PORT.hashCode();
  public static final int SERVER_PORT_SECURE_HASH = SERVER_PORT_SECURE.hashCode();
  public static final int SERVER_PROTOCOL_HASH = SERVER_PROTOCOL.hashCode();
 

  /**
   * Class constructor, used for servlet communication 
   */
  protected ServletConnection() {
    in = null;
    // Both streams start null, so setInputStream and setOutputStream build their wrappers on the
    // first call and only re-target them afterwards.
    out = null;
  }
  
  /**
   * Class constructor, used for servlet communication 
   */
  protected ServletConnection(MetricsManager m, int bytesin, int bytesout) {
    // this() runs first, so the streams are null before the metrics fields are assigned.
    this();
    metrics = m;
    // These are metric index numbers that ServletIn and ServletOut pass to updateMetric, not byte
    // counts.
    bytesIn = bytesin;
    bytesOut = bytesout;
  }

  /**
   * Adds the specified cookie to the response. 
   */
  public void addCookie(Cookie cookie) {
		// Like most methods here, this throws IllegalStateException until a subclass overrides it.
		throw new IllegalStateException(NOTIMPL);
  }

  /**
   * Adds a response header with the given name and date-value.
   */
  public void addDateHeader(String name, long value) {
		// Goes through addHeader, so it throws unless a subclass overrides addHeader.
		addHeader(name, formatDateHeader(value));
  }

  /**
   * Adds a response header with the given name and value. 
   */
  public void addHeader(String name, String value) {
		throw new IllegalStateException(NOTIMPL);
  } 

  /**
   * Adds a response header with the given name and integer value.
   */
  public void addIntHeader(String name, int value) {
		// Goes through addHeader, so it throws unless a subclass overrides addHeader.
		addHeader(name, formatIntegerHeader(value));
  }

  /**
   * Checks whether the named response header has already been set.
   */
  public boolean containsHeader(String name) {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Encodes the specified URL for use in sendRedirect.
	 */
  public String encodeRedirectURL(String url) {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Encodes the specified URL for use in sendRedirect.
	 */
  public String encodeRedirectUrl(String url) {
		// Old-style spelling that delegates, so a subclass only needs to override
		// encodeRedirectURL.
		return encodeRedirectURL(url);
  }
  
  /**
   * Encodes the specified URL 
   */
  public String encodeURL(String url) {
		throw new IllegalStateException(NOTIMPL);
  }

  /**
   * Encodes the specified URL 
   */
  public String encodeUrl(String url) {
		// Old-style spelling that delegates, so a subclass only needs to override encodeURL.
		return encodeURL(url);
  }

  /**
   * Forces any content in the buffer to be written to the client.
   */
  public void flushBuffer() throws IOException {
		throw new IllegalStateException(NOTIMPL);
  }  
  
  /**
   * Formats a long value as a date according to HttpServlet conventions.
   */
  protected String formatDateHeader(long value) {
		// Reads the field into a local, so the lazy setup and the lock below use the same
		// instance. Two threads may each build a format; both are configured the same way and the
		// last write is kept.
		SimpleDateFormat dateFormat = this.dateFormat;

		if (dateFormat == null) {
    // lazily create the shared date format
			dateFormat = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.US);
			// Without this, the JVM default time zone would be used instead of GMT.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    	this.dateFormat = dateFormat;
		}

		// synchronize access to date formatting methods
		synchronized (dateFormat) {
	    formattedDateObject.setTime(value);
	    return dateFormat.format(formattedDateObject);
		}
  }      
  
  /**
   * Converts an integer to a string.
   */
  protected String formatIntegerHeader(int value) {
		// setOutputStream also creates this before building ServletOut, so both share one
		// instance.
		if (numberFormat == null)
    	numberFormat = new SimpleNumberFormat();

		return numberFormat.format(value);
  }	
  
	/**
	 * Returns the value of the attribute for this request object with the 
	 * given name.
	 */
  public Object getAttribute(String name) {
    // attr is null until the first setAttribute or getAttributeNames call, so null here means no
    // attributes exist.
    if (attr != null)
      return attr.get(name);
    else
      return null;
  }

	/**
	 * Returns an Enumeration containing the attribute names available
	 * within this request object
	 */
  public Enumeration getAttributeNames() {
    // Creating the table here means the result is never null; it is empty when nothing has been
    // set.
    if (attr == null)
      attr = new HashtableNS();
    return attr.keys(); 
  }	
  
	/**
	 * Returns the name of the authentication scheme
	 */
  public String getAuthType() {
		throw new IllegalStateException(NOTIMPL);
  } 
  
  /**
   * Returns the actual buffer size used. 
   */
  public int getBufferSize() {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns the MIME character encoding used in this response.
   */
  public String getCharacterEncoding() {
		throw new IllegalStateException(NOTIMPL);
  }  
  
	/**
	 * Return the HTTP content length of the document, if known.
	 */
  public int getContentLength() {
		// Returns -1 when the header is absent. A non-numeric value throws NumberFormatException.
		return getIntHeader(CONTENT_LENGTH);
  }	  
   
  /**
   * Returns the MIME type of the body of the request, or null, if not known.
   */
  public String getContentType() {
    return getHeader(CONTENT_TYPE);
  }
  
	/**
	 * Return the hosting Context root.
	 */
  public String getContextPath() {
		throw new IllegalStateException(NOTIMPL);
  }	
  
  /**
   * Returns the cookies sent from the client.
   */
  public Cookie[] getCookies() {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns the specified header as a date.
   */
  public long getDateHeader(String name) {
		// getHeader throws in this class, so this only works once a subclass provides headers.
		String value = getHeader(name);

		if (value != null) {
			try {
				SimpleDateFormat dateFormat = this.dateFormat;

				if (dateFormat == null) {
					// Same pattern and zone as formatDateHeader, so a value written there parses
					// back to the same second.
					dateFormat = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.US);
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					this.dateFormat = dateFormat;
				}

				synchronized (dateFormat) {
    			return dateFormat.parse(value).getTime();
				}
			} catch (ParseException e) {
				// An unparseable date becomes an IllegalArgumentException, and the ParseException
				// message is kept.
				throw new IllegalArgumentException(e.getMessage());      
			}
		}
		// -1 means the header is absent. It is not a valid parse result.
		return -1; // header not found
  }

	/**
	 * Returns the value of the specified request header as a String
	 */
  public String getHeader(String name) {
    throw new IllegalStateException(NOTIMPL);
  }
  
	/**
	 * Returns an Enumeration of all the header names this request contains. 
	 */
  public Enumeration getHeaderNames() {
    throw new IllegalStateException(NOTIMPL);
  }
 
  /**
   * Returns all the values of the specified request header as an Enumeration of String objects.
   */
  public Enumeration getHeaders(String name) {
		throw new IllegalStateException(NOTIMPL);
  } 
  
  /**
   * Returns a ServletInputStream that can be used to read binary data.
   * The stream instance belongs to the reader, whichever it is, of the
   * current connection.
   */
  public ServletInputStream getInputStream() throws IOException {
    // Null until setInputStream has been called.
    return in;
  }	
  
  /**
   * Returns the integer value of the specified header.
   */
  public int getIntHeader(String name) {
		String value = getHeader(name);

		// Returns -1 when the header is absent. A non-numeric value throws NumberFormatException.
		return (value != null) ? Integer.parseInt(value) : -1;
  }

	/**
	 * Return the Locale assigned to the response.
	 */
  public Locale getLocale() {
		throw new IllegalStateException(NOTIMPL);
  }	

  /**
   * Returns an Enumeration of Locale objects indicating, in decreasing order
   * starting with the preferred locale, the locales that the client will
   * accept content in, based on the Accept-Language header. 
   */
  public Enumeration getLocales() {
		throw new IllegalStateException(NOTIMPL);
  }	
  
  /**
   * Returns the method with which the request was made.
   */
  public String getMethod() {
    throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns a ServletOutputStream that can be used to write binary data.
   * The stream instance belongs to the writer, whichever it is, of the
   *current connection.
   */
  public ServletOutputStream getOutputStream() throws IOException {
    // Null until setOutputStream has been called.
    return out;
  }

  /**
   * Returns the value of a request parameter as a String, or null if the
   * parameter does not exist.
   */
  public String getParameter(String name) {
		throw new IllegalStateException(NOTIMPL);
  }
 
	/**
   * Returns an Enumeration of String objects containing the names of the parameters contained in this request.
   */
  public Enumeration getParameterNames() {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns an array of String objects containing all of the values the given request parameter has
   */
  public String[] getParameterValues(String name) {
		throw new IllegalStateException(NOTIMPL);
  }

  /**
   * Returns the extra path information associated with this request.
   */
  public String getPathInfo() {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns the path which is associated with this request, translated to
   * an absolute path on the local file system. 
   */
  public String getPathTranslated() {
		String info = getPathInfo();

		// A null path info gives null without calling getRealPath.
		return (info != null) ? getRealPath(info) : null;
  }

  /**
   * Returns the protocol and version of the request. 
   */
  public String getProtocol() {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns the query string in the request URL.
   */
  public String getQueryString() {
		throw new IllegalStateException(NOTIMPL);
  }  
  
	/**
	 * Returns a BufferedReader object that can be used to read text sent
	 * by the client in the request body. 
	 */
  public BufferedReader getReader() throws IOException {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns the real path that corresponds to the given virtual path.
   */
  public String getRealPath(String path) {
		throw new IllegalStateException(NOTIMPL);
  }
 
  /**
   * Returns the IP address associated with the client
   */
  public String getRemoteAddr() {
		throw new IllegalStateException(NOTIMPL);
  }
 
  /**
   * Returns the canonical name of the client that sent the request.
   */
  public String getRemoteHost() {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Returns the user name specified in a user supplied password list,
	 * or null if the user did not specify a name
	 */
  public String getRemoteUser() {
		throw new IllegalStateException(NOTIMPL);
  } 
 
  /**
   * Returns a RequestDispatcher object that acts as a wrapper for the 
   * resource located at the path positioned to relative or full.
   */
  public RequestDispatcher getRequestDispatcher(String path) {
		throw new IllegalStateException(NOTIMPL);
  }   
  
  /**
   * Returns the part of the request's URL
   */
  public String getRequestURI() {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Return the wrapping HttpServletRequest, if any.
	 */
  public HttpServletRequest getRequestWrapper() {
  	return requestWrapper;
  } 
  
  /**
   * Returns the session identifier specified by the client. 
   */
  public String getRequestedSessionId() {		
    // Always null here. Every other session query in this class throws.
    return null;
  }
  
  /**
   * Return the wrapping HttpServletResponse, if any.
   */
  public HttpServletResponse getResponseWrapper() {
  	return responseWrapper;
  }  
 
  /**
   * Returns the name of the scheme used to make this request.
   */
  public String getScheme() {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Returns the server name on the server that processed this request.
   */
  public String getServerName() {   
		throw new IllegalStateException(NOTIMPL);
  }
 
  /**
   * Returns the server port number on the server that processed this request.
   */
  public int getServerPort() {
		throw new IllegalStateException(NOTIMPL); 
  }
  
  /** 
   * Returns the part of this request's URL that calls the servlet.
   */
  public String getServletPath() {
		throw new IllegalStateException(NOTIMPL);
  }
  
	/**
	 * Returns the current session associated with this request,
	 * or if the request does not have a session, creates one.
	 */
  public HttpSession getSession() { 
    // With no argument, a session is created if none exists.
    return this.getSession(true); 
  }

	/**
	 * Returns the current HttpSession associated with this request
	 * or, if there is no current session and create is true, returns
	 * a new session.
	 */
  public HttpSession getSession(boolean create) {
		throw new IllegalStateException(NOTIMPL);
  }
  
	/**
	 * Returns a java.security.Principal object containing the name of the 
	 * current authenticated user.
	 */
  public Principal getUserPrincipal() {
		throw new IllegalStateException(NOTIMPL);
  }

  /**
   * Returns the real path that corresponds to the given virtual path
   * taking into account the web server's mapping.
   */
  public String getWebserverRealPath(String path) {
		throw new IllegalStateException(NOTIMPL);
  }

  /**
   * Returns a PrintWriter object that can send character text to the client.
   */
  public PrintWriter getWriter() throws IOException {
		throw new IllegalStateException(NOTIMPL);
  }
 
  /**
   * Determines if the response has been committed back to the client. 
   */
  public boolean isCommitted() {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Checks whether the requested session ID came in as a cookie.
	 */
  public boolean isRequestedSessionIdFromCookie() {
		throw new IllegalStateException(NOTIMPL);
  } 

	/**
	 * Checks whether the requested session ID came in as part of the
	 * request URL.
	 */
  public boolean isRequestedSessionIdFromURL() {
		throw new IllegalStateException(NOTIMPL);
  }

  /** 
   * Checks whether the requested session ID came in as part of the
   * request URL.
   */
  public boolean isRequestedSessionIdFromUrl() {
		return isRequestedSessionIdFromURL();
  }  
  
  /**
   * Checks whether the requested session ID is still valid.
   */
  public boolean isRequestedSessionIdValid() { 
		throw new IllegalStateException(NOTIMPL);
  }
  
	/**
	 * Returns a Boolean indicating whether or not this request was made
	 * using a secure channel, such as HTTPS. 
	 */
  public boolean isSecure() {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Returns a boolean indicating whether the authenticated user is included
	 * in the specified logical "role". 
	 */
  public boolean isUserInRole(String role) {
		throw new IllegalStateException(NOTIMPL);
  }	  

  /**
   * Method used for reading a servlet request 
   */
  protected void readRequest() throws IOException { 
    // reset attributes, if they have been used
    if (attr != null)
      attr.clear();
  }


	/**
	 * Utility routine for translating an HTTP status code into an 
	 * HTTP status reason.
	 */
  public String reason(int reqStatus) {
    // Only the codes listed map to text. For example, 404 gives "Not Found" and 418 gives
    // "Unknown".
    switch (reqStatus) {
      case SC_OK: return "OK";
      case SC_CREATED: return "Created";
      case SC_ACCEPTED: return "Accepted";
      case SC_NO_CONTENT: return "No Content";
      case SC_MOVED_PERMANENTLY: return "Moved Permanently";
      case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
			case SC_NOT_MODIFIED: return "Not Modified";
      case SC_BAD_REQUEST: return "Bad Request";
      case SC_UNAUTHORIZED: return "Unauthorized";
      case SC_FORBIDDEN: return "Forbidden";
      case SC_NOT_FOUND: return "Not Found";
      case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
      case SC_NOT_IMPLEMENTED: return "Not Implemented";
      case SC_BAD_GATEWAY: return "Bad Gateway";
      case SC_SERVICE_UNAVAILABLE: return "Service Unavailable";
    }
    return "Unknown";
  } 


  /** 
   * Method used to close connection properly 
   */
  protected void close() throws IOException { 
    // Empty hook. ServletIn.close and ServletOut.close both call it, so closing either stream does
    // whatever a subclass puts here.
    ;
  }


	/**
	 * Removes an attribute from this request.
	 */
  public void removeAttribute(String name) {
		if (attr != null)
    	attr.remove(name);
  }

	/**
	 * Clears any data that exists in the buffer
	 */
  public void reset() {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Sends an error response to the client using the specified status
	 * code and a default message.
	 */
  public void sendError(int reqStatus) throws IOException {
    // The message comes from reason(), so 503 sends "Service Unavailable" and an unlisted code
    // sends "Unknown".
    sendError(reqStatus, reason(reqStatus));
  } 

	/**
	 * Sends an error response to the client using the specified status
	 * code and message.
	 */
  public void sendError(int reqStatus, String text) throws IOException {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Sends a temporary redirect response to the client using the specified
	 * redirect location URL.
	 */
  public void sendRedirect(String location) throws IOException {
		throw new IllegalStateException(NOTIMPL);
  }
  
  /**
   * Stores an attribute in this request. 
   */
  public void setAttribute(String name, Object value) {
    // The table is created on first use and then kept. readRequest clears it rather than replacing
    // it.
    if (attr == null)
      attr = new HashtableNS();
    attr.put(name, value);
  }

	/**
	 * Sets the preferred buffer size for the body of the response.
	 */
  public void setBufferSize(int bufferSize) {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Sets the length of the HTTP content body in the response.
	 * Does nothing here.
	 */
  public void setContentLength(int len) { 
    // Silently ignored here, unlike most setters in this class, which throw.
    ;
  }

  /**
   * Sets the content type of the body in the response.
   * Does nothing here.
   */
  public void setContentType(String type) { 
    // Silently ignored here, unlike most setters in this class, which throw.
    ;
  }

  /**
   * Sets a response header with the given name and date-value.
   */
  public void setDateHeader(String name, long value) { 
		setHeader(name, formatDateHeader(value));
  }
	
	/**
	 *Sets a response header with the given name and value.
	 */
  public void setHeader(String name, String value) {
		throw new IllegalStateException(NOTIMPL);
  }

  /**
   * Sets the input stream of this connection. 
   */
  protected void setInputStream(InputStream os) {
    // The first call wraps the stream. Later calls keep the same ServletIn and only swap its
    // underlying stream.
    if (in == null) {
      // fall back to a no-op metrics manager if none was set
      if (metrics == null) {
        // ServletIn uses conn.metrics on every successful read, so it must be non-null before the
        // first read.
        metrics = new NoopMetricsManager();
      }
      in = new ServletIn(os, this);
    } else {
      in.setInputStream(os);
    }
  }

  /**
   * Sets an integer header.
   */
  public void setIntHeader(String name, int value) { 
		setHeader(name, formatIntegerHeader(value));
  }
 
  /**
   * Sets the Locale object for this response.
   */
  public void setLocale(Locale loc) { 
		throw new IllegalStateException(NOTIMPL);
  }
  
	/**
	 * Sets the output stream of this connection.
	 */
  protected void setOutputStream(OutputStream os) {
    // The first call builds the ServletOut. Later calls keep it and only swap the underlying
    // stream.
    if (out == null) {
      // fall back to a no-op metrics manager if none was set
      if (metrics == null) {
        metrics = new NoopMetricsManager();
      }

			// ServletOut takes the number format from this connection
      if (numberFormat == null)
    	  numberFormat = new SimpleNumberFormat();

      // The ServletOut constructor reads numberFormat, so it must be created above before this
      // line.
      out = new ServletOut(os, this);
    } else 
      out.setOutputStream(os);
  }
  
	/**
	 * Registers a wrapping request object.
	 */
  public void setRequestWrapper(HttpServletRequest wrapper) {
  	// Only stored and returned by getRequestWrapper; nothing else here reads it.
  	requestWrapper = wrapper;
  }
  
  /**
   * Registers a wrapping response object.
   */
  public void setResponseWrapper(HttpServletResponse wrapper) {
  	responseWrapper = wrapper;
  }
   
	/**
	 * Sets the status code for this response.
	 */  
  public void setStatus(int sc) {
		throw new IllegalStateException(NOTIMPL);
  }

	/**
	 * Sets the status code and message for this response.
	 */
  public void setStatus(int sc, String sm) {
		throw new IllegalStateException(NOTIMPL);
  }
}
