package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;
import cydarex.jrun.SessionManager;
import cydarex.jrun.util.MIME2Java;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Wraps a servlet response and holds status, headers, cookies and body in this object until
 * commit() sends them to the wrapped response or passes them down a servlet chain.
 */
public class JRunResponse extends ResponseWrapper
{

	public static final int defaultFlushSize = 4096;

	private boolean contentLenSet;
	private int contentLen;
	private String contentType;
	private NoCaseContainer headers;

	protected JRunOutputStream out;
	private boolean outputStreamCalled;
	private Locale locale;
	private AcceptCharset charset_list;
	private boolean committed;	// response committed

	protected JRunPrintWriter outWriter;

	private boolean writerCalled;
	private String writerEncoding;
	protected ServletBAOS bufStream = new ServletBAOS(defaultFlushSize, this);

        private JRunCookieUtils cookieUtils;
        private JRunChain jchain;
        private int status;
        private HttpServletRequest hrequest;
        private ChainedRequest chainRequest;
	private JRunSE jrun;

	/**
	 * Constructor
	 */
	protected JRunResponse(HttpServletResponse res)
	{
		// bufStream must already exist here, because both the stream and the writer write into it.
		super(res);
		out = new JRunOutputStream(bufStream);
		outWriter = new JRunPrintWriter(new JRunWriter(bufStream), bufStream);
		// Matches the JRunWriter installed above, so getWriter() swaps the writer only for other
		// encodings.
		writerEncoding = "8859_1";

		cookieUtils = new JRunCookieUtils();
		headers = new NoCaseContainer();
		jchain = new JRunChain();
	}

	/**
	 * Add a cookie to the cookie list -- only if we are not committed
	 */
	public void addCookie(Cookie c)
	{
		if( !committed )
			cookieUtils.add(c);
	}

	/**
	 * Add a header to the list of headers -- only if we are not committed
	 */
	public void addHeader(String name, String value)
	{
		if( !committed ) {
			headers.add(name, value);
		}
	}

	/**
	 * Calculate the full URL and return it
	 */
	private String calculateFullURL(String location, HttpServletRequest req)
	{
		//If location does not start with "http://" or "https://"
		// then calculate the full url
		if ( !location.startsWith("http://") && !location.startsWith("https://") ) {
			// A relative location is resolved against the directory of the request URI:
			// "/app/dir/page.jsp" with "next.jsp" gives "/app/dir/next.jsp".
			if (!location.startsWith("/") ) {
				String uri = req.getRequestURI();
				int n = uri.lastIndexOf("/")+1;
				String partURL = uri.substring(0, n);
				location = partURL + location;
			}

			StringBuffer buf = new StringBuffer();

			String proto = req.getScheme();
			int port = req.getServerPort();

			buf.append(proto);
			buf.append("://");
			// The Host header is appended as sent, with any port it carries, so the port is added
			// only when the server name is used instead.
			String h = req.getHeader("host");
			if (h!=null)
				buf.append(h);
			else {
				buf.append(req.getServerName());

				// Append ":port" only for http on a port other than 80 or
				//  https on a port other than 443
				if ((proto.equals("http") && (port != 80)) || (proto.equals("https") && (port != 443))) {
					buf.append(':');
					buf.append(req.getServerPort());
				}
			}

			buf.append(location);
			location = buf.toString();
		}

		return location;
	}
	
	/**
	 * Process the to_page via the RequestDispatcher
	 */
	public void callPage(String to_page, HttpServletRequest request)
	throws javax.servlet.ServletException, java.io.IOException
	{
		// Includes the target page, so this response stays open and can take more output after the
		// call.
		request.getRequestDispatcher(to_page).include(request, this);
	}

	protected void close() throws IOException
	{
		// Closes whichever of the writer or the stream was handed out.
		if (writerCalled)
			outWriter.close();
		else
			out.close();
	}

	OutputStream commit() throws IOException
	{
		// A response can be committed only once; forceReset() is the only way to clear the flag.
		if( committed )
			throw new IllegalStateException();

		// if there's no status send a 200
		if( status == 0 )
			setStatus(HttpServletResponse.SC_OK);

		// Keep-alive is offered only when the body length is known; without it the connection is
		// closed to mark the end of the body.
		if( contentLenSet ) {
			setIntHeader("Content-Length", contentLen);
			setHeader("Connection", "Keep-alive");
		} else {
			setHeader("Connection", "Close");
		}

		if ( contentType != null ) {
			setHeader("Content-Type", contentType);
			// A MIME mapping for the content type appends a servlet to the chain, which sends
			// output through getChainedRequest() instead of to the client.
			String chainClass = jrun.getProps().getMimeMapping(contentType);
			if (chainClass != null) {
				jchain.addServlet(chainClass);
			}
		}

		/* If a session has been established as a result of this request,
		   have the session manager provide the cookie to add.
		*/
		if (hrequest != null) {
			// The session cookie must be added before committed is set, because addCookie()
			// ignores calls after commit.
			HttpSession session = hrequest.getSession(false); 
			if (session != null && session.isNew() == true) {
				SessionManager sessionManager = jrun.getSessionManager();
				Cookie cookie = sessionManager.getCookie(session.getId());
				if (cookie != null) {
					addCookie(cookie);
				}
			}
		}

		// Cookies become headers here, so they must all be added before this line.
		cookieUtils.commit(headers);

		// this was a normal request so send real headers
		if( jchain.isEmpty() ) {
			committed = true;
			headers.remove("Server");	// remove any WS header
			headers.remove("Date");		// remove any WS header
			return commitTo(getResponse());
		}

		// this was a chained request so we are forwarding into the first servlet in the list
		committed = true;
		// When chained, nothing goes to the client; headers and buffered body stay here for
		// getChainedRequest().
		return null;
	}

	protected OutputStream commitTo(HttpServletResponse hres) throws IOException
	{
		hres.setStatus(status, reason(status));
		if( contentLenSet )
			hres.setContentLength(contentLen);
		if( contentType != null )
			hres.setContentType(contentType);
		headers.commitTo(hres);
		return hres.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}

	public static JRunResponse create(HttpServletResponse hres, JRunSE jr)
	{
		JRunResponse jres;

		if( hres instanceof ServletConnection ) {
			ServletConnection vres = (ServletConnection)hres;
			// The wrapper is stored on the connection and reused across requests, and forceReset()
			// below clears its previous state.
			if (vres.getResponseWrapper() instanceof JRunResponse)
				jres = (JRunResponse)vres.getResponseWrapper();
			else {
				jres = new JRunResponse(hres);
				vres.setResponseWrapper(jres);
			}
		} else {
			jres = new JRunResponse(hres);
		}

		// jrun must be set before forceReset(), because resetContent() reads the output buffer
		// size from its properties.
		jres.setJRun(jr);
		jres.forceReset();
		return jres;
	}

	public String encodeRedirectURL(String u)
	{
		String url = encodeURL(u);
		if( hrequest != null ) {
			url = calculateFullURL(url, hrequest);
		}
		return url;
	}

	public String encodeURL(String u)
	{
		if( hrequest != null ) {
			HttpSession session = hrequest.getSession(false);
			if( session == null )
				return u;

			String id = hrequest.getRequestedSessionId();
			// The URL is not rewritten when the client already returned this session's id in a
			// cookie.
			if( hrequest.isRequestedSessionIdFromCookie() && id.equals(session.getId()) )
				return u;

			SessionManager sm = jrun.getSessionManager();
			if( sm != null )
				u = sm.encodeURL(u, session.getId());
		}
		return u;
	}

	public void flushBuffer() throws IOException
	{
		if (writerCalled)
			outWriter.flushEx();
		else
			out.flush();
	}

	void forceReset() 
	{
		// Clears the commit flag first, or reset() would throw IllegalStateException on a reused
		// response.
		committed = false;
		reset();
	}

	public int getBufferSize() 
	{
		return bufStream.getFlushSize();
	}

	JRunChain getChain() 
	{
		return jchain;
	}

	HttpServletRequest getChainedRequest(HttpServletRequest req)
	throws java.io.IOException
	{
		if(chainRequest == null)
			chainRequest = new ChainedRequest(req, jrun.getLogger());
		chainRequest.reset();
		// The next servlet reads the query's parameters from the chained request alone.
		chainRequest.params.addQueryString(req.getQueryString());

		// Switch content to the outgoing buffer
		chainRequest.contentLength = this.bufStream.size();
		// The buffered response body becomes the chained request's body; the request's old array
		// goes back to bufStream for reuse.
		byte b[] = this.bufStream.exchangeByteArray(chainRequest.getByteArray());
		chainRequest.setByteArray(b , chainRequest.contentLength);
		chainRequest.contentType = contentType ;
		// The chained request gets this response's headers, and this response continues with the
		// headers it returns.
		headers = chainRequest.swapHeaders(headers);
		return chainRequest;
	}

    /** 
     * Get the character encoding of the response. We should
     * return this value even if it was not set yet. Hence the
     * calculation below:
     * <ul>
     * <li> It may have been set by setContentType()
     * <li> It may have been set by setLocale()
     * <li> It may not have been set at all.
     * </ul>
     */
    public String getCharacterEncoding() 
	{
		// Has a side effect: with no content type, this sets one to text/plain with the first
		// Accept-Charset entry other than ISO-8859-1, so hrequest must be set.
		if (contentType==null)
		{
			if (charset_list==null)
				charset_list = new AcceptCharset (hrequest.getHeaders("Accept-Charset")); 
			setContentType("text/plain; charset="+charset_list.getFirstCharsetExclude("ISO-8859-1"));
		}
		return JRunRequest.getCharEncoding(contentType);
	}

	JRunResponse getIncludeResponse() throws java.io.IOException
	{
		// Pushes characters still held by the writer into bufStream, so the parent's output comes
		// before the included output.
		if( writerCalled )
			outWriter.writeBufferEx();

		IncludeResponse iresp;
		HttpServletResponse res = getResponseWrapper();
		if( res instanceof IncludeResponse ) {
			iresp = (IncludeResponse)res;
			iresp.forceReset();
			return iresp;
		}

		iresp = new IncludeResponse(this);
		setResponseWrapper(iresp);
		return iresp;
	}

    public Locale getLocale()
	{
		return locale;
	}

    public ServletOutputStream getOutputStream()
	{
		if (writerCalled) throw new IllegalStateException();
		outputStreamCalled = true;
		return out;
	}

	public PrintWriter getWriter() throws IOException
	{
       	// Only one of getWriter() or getOutputStream() may be used per response until reset.
       	if (outputStreamCalled) throw new IllegalStateException();
		
		if (!writerCalled)
		{
			String enc = getCharacterEncoding();
			if (enc==null)
				enc = "ISO-8859-1";
			
			writerCalled=true;

			// The writer is replaced only when the encoding changes; the Latin-1 family keeps the
			// built-in JRunWriter.
			if (!enc.equals(writerEncoding))
			{
				this.writerEncoding=enc;

				if ((enc.indexOf("8859-1")!=-1) || (enc.indexOf("CP1252")!=-1) || (enc.indexOf("8859_1")!=-1))
					outWriter.exchangeWriter(new JRunWriter(bufStream));
				else {
					try 
					{
						outWriter.exchangeWriter(new OutputStreamWriter(bufStream, enc));
					}
					catch (UnsupportedEncodingException e)
					{
						// If Java does not know the MIME name, the mapped Java name is tried; if
						// that also fails, the exception goes to the caller.
						String mappedEnc = MIME2Java.convert(enc);
						outWriter.exchangeWriter(new OutputStreamWriter(bufStream, mappedEnc));
					}
				}
			}
		}
		return outWriter;
	}

    public boolean isCommitted()
	{
		return committed;
	}

	public void reset()
	{
		// Runs first, so a committed response throws before any header or cookie is cleared.
		resetContent();
		headers.clear();
		cookieUtils.init();
		status = 0;
		contentLenSet = false;
		contentType = null;
		locale = null;
		charset_list=null;
	}

	void resetContent()
	{
		if( committed )
			throw new IllegalStateException(RB.getString(this, "JRunResponse.Committed"));
		out.reset();
		outWriter.reset();
		bufStream.reset();
		outputStreamCalled = false;
		writerCalled = false;
		// Each reset restores the configured buffer size and drops any size set by
		// setBufferSize().
		bufStream.setFlushSize(jrun.getProps().getOutputBufferSize());
		bufStream.setFlushMode(true); 				// if we exceed the default flush buffer size... flush the buffers
	}

	public void sendError(int sc, String msg) throws java.io.IOException
	{
		sendError(sc, msg, null);
	}
		    
	void sendError(int sc, String msg, Throwable t)
	throws java.io.IOException
	{
		sendError(sc, msg, t, false);
	}

	void sendError(int sc, String msg, Throwable t, boolean isInclude)
	throws java.io.IOException
	{
		if (jrun.getLogger().isDebugEnabled())
		{
			Throwable ew = t;
			if (ew == null)
				ew = new ServletException("" + sc + " " + msg);

			jrun.getLogger().logDebug("HttpServletResponse.sendError(" + sc + "," + msg + ")", ew);
		}

		//Only proceed if no custom error page was sent
		if (sendErrorPage(t, sc, isInclude))
		{
			// When included, earlier output is kept and the error page is appended to it.
			if (!isInclude)
				resetContent();
	        setStatus(sc);
	        setContentType("text/html");
	
			ServletOutputStream o = this.getOutputStream();
	        o.print("<head><title>"); 
			o.print(RB.getString(this, "JRunResponse.ErrorTitle"));
			o.print("</title></head><h1>"); 
			o.print(status); 
			o.print(' ');
	        o.print(reason(status));
	        o.println("</h1><body>"); 
			if( msg != null )
	        	o.print(escapeHtml(msg));
	        o.println("</body>");
	
			// terminate the response
	        o.close();
		}
	}

	private static String escapeHtml(String s)
	{
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * If we have a custom error page registered for this t/sc combo
	 * then use it to forward or include the error page.
	 * Returns true when a custom error page is not found, or a 
	 * problem occurs.  In other words if this method returns true
	 * then the default error page should be shown.
	 */
	private boolean sendErrorPage(Throwable t, int sc, boolean isInclude)
	{  
		boolean sendDefaultError = true;

		String key = jrun.getCustomErrorHandler(t, sc);

		if (key != null && hrequest != null) {
			hrequest.getServletPath();

			RequestDispatcher disp = null;
			// The handler is not dispatched when it is the path that failed, so an error page does
			// not run itself again.
			if (!key.equals(hrequest.getServletPath()) && !key.equals(hrequest.getRequestURI())) {
				disp = jrun.getRequestDispatcher(key);
			}

			if (disp == null) {
				jrun.getLogger().logWarning(
					RB.getString(this, "JRunSE.ErrorLoadingCustomPage", key));
			}
			else
			{
				try 
				{
					hrequest.setAttribute("javax.servlet.error.status_code", String.valueOf(sc));
					setStatus(sc);
		
					if (t != null)  {
						Throwable cause = t;
						if (t instanceof ServletException) {
							// Type and message come from the root cause, while the exception
							// attribute keeps the original throwable.
							Throwable nested = ((ServletException)t).getRootCause();
							if ( nested != null )
								cause = nested;
						}
		
						hrequest.setAttribute("javax.servlet.error.exception_type", cause.getClass().getName());
						hrequest.setAttribute("javax.servlet.error.message", cause.getMessage());
						hrequest.setAttribute("javax.servlet.error.exception", t);
					}
	
					if (hrequest instanceof ForwardRequest)
						((ForwardRequest)hrequest).setAuthenticating(true);
		
					if (isInclude)
						disp.include(hrequest, this);
					else
						disp.forward(hrequest, this);
				
					sendDefaultError = false;
				} 
				catch (Exception ex) {
					jrun.getLogger().logError(
						RB.getString(this, "JRunSE.ErrorInvokingCustomPage", key), ex);
				}
			}

		}

		return sendDefaultError;
	}


	public void sendRedirect(String url) throws IOException 
	{
		sendRedirect(url, true);
	}

	void sendRedirect(String url, boolean dropContent) throws IOException 
	{
		//Drop any content placed in the response by the source Servlet
		if( dropContent )
			resetContent(); 
		setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		setHeader("Location", encodeRedirectURL(url));
		// Closing the stream ends the response, so the redirect is sent with no further output.
		out.close();	// terminate the response
	}
	    
	public void setBufferSize(int sz) 
	{
		// The size can change only before any byte is buffered.
		if (committed || (bufStream.size()>0))
			throw new IllegalStateException(RB.getString(this, "JRunResponse.SetBufferSize"));
		bufStream.setFlushSize(sz);
	}

	void setChain(JRunChain chain) 
	{
		jchain.copy(chain);
	}

	public void setContentLength(int len)
	{
		if( !committed ) {
			contentLenSet = true;
			contentLen = len;
		}
	}

	public void setContentType(String type)
	{	
		if( !committed ) {
			contentType = type;
		}
	}

    /**
     * Set a header value. 
     * 
     * If committed, do nothing.
     */
	public void setHeader(String name, String value)
	{
		if( !committed ) {
			headers.put(name, value);
		}
	}

	void setJRun(JRunSE jr)
	{
		jrun = jr;
	}
	
	public void setLocale(Locale loc)
	{
		if (committed)
			return;

		String language = loc.getLanguage();
		// Builds a key such as "en-us" with the country in lower case; an empty language leaves
		// the response unchanged.
		String country = loc.getCountry().toLowerCase();	
		if ( (language==null) || (language.length()==0) )
			return;

		String lang_country;
		if ((country==null) || (country.length()==0) )
			lang_country = language;
		else 
			lang_country = language + '-' + country;

		// get preferred charsets (and check for legality with Locale at the same time)
		String charset[] = Locale2Charset.lookup(lang_country);
		// With no charset entry for the locale, neither Content-Language nor the locale is set.
		if (charset==null)
			return;
	
		headers.add("Content-Language", lang_country);

		locale = loc;
		String charset_to_use = charset[0];
		if (charset.length>1)
		{
			if (charset_list==null)
				charset_list = new AcceptCharset (hrequest.getHeaders("Accept-Charset")); 
			// check the client-preferred charsets against the legal charsets of the current locale
			// the first client-preferred one that is legal wins, else the locale's first
			Enumeration charsets = charset_list.getCharsets();
			String preferred = null;
			while (preferred==null && charsets.hasMoreElements())
			{
				String client = (String) charsets.nextElement();
				for (int i=0; i<charset.length; i++)
					if (client.equals(charset[i]))
						preferred = client;
			}
			if (preferred!=null)
				charset_to_use = preferred;
		}

		if (contentType==null)
			contentType = "text/plain; charset="+charset_to_use;
		else
		{
			int i;
		    // Everything after the first ';' is replaced: "text/html; charset=a" becomes
		    // "text/html; charset=" plus the chosen charset.
		    if ((i=contentType.indexOf(";"))==-1) 
				contentType = contentType + "; charset=" + charset_to_use;
		 	else
				contentType = contentType.substring(0, i) + "; charset=" + charset_to_use;
		}
	}
	
	public void setRequest(HttpServletRequest req)
	{
		hrequest = req;
	}
	    
	public void setStatus(int code)
	{
		status = code;
	}

	public void setStatus(int code, String msg)
	{
		setStatus(code);
	}
}
