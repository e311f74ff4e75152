package cydarex.jrun.file;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletService;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.servlet.JRunURLConnection;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////////////////////
/**
 *	
 *	A simple file servlet mapped to "/" or with a custom mapping to 
 *	serve static files and directory listings.
 */
	
////////////////////////////////////////////////////////////////////////////////////////

public class FileServlet 
	extends ServletService
    implements SingleThreadModel
{
	///////////////////////////////////////////////////////////////////////////////////
	//                                                              [CONSTRUCTION]
	///////////////////////////////////////////////////////////////////////////////////

	//-----------------------------------------------------------------------------------
    /**
	    default constructor
    */
	
	public FileServlet()
	{
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Service
	///////////////////////////////////////////////////////////////////////////////////

	public String getServletInfo ()
	{
        return RB.getString (this, "FileServlet.ServletInfo");
	}

	//-----------------------------------------------------------------------------------

    public void init() throws ServletException
    {
		//
		//	directory listings are off unless "browsedirs" is set
		//
            
		directoryBrowse	= getBooleanParameter("browsedirs", false);

		//
		//	get the default document names from web.xml.  If they aren't there then
		//	don't use any default documents
		//

		OrderedProperties	webProps	= (OrderedProperties)getServletContext().getAttribute("jrun.webprops");

		if (webProps == null)
		{
			getLogger().logWarning (RB.getString (this, "FileServlet.NoWebXml"));
			// Without web properties, or without a welcome list, directories never forward to a
			// default document.
			defaultDocuments	= new String [0];
		}
		else
		{
	        String docList	= webProps.getProperty("web-app.welcome-file-list");
	        
	        if (docList != null)
	        {
				// Tokens are kept as written, so spaces after commas stay in the names.
				StringTokenizer	tok	= new StringTokenizer (docList, ",");
				
				defaultDocuments	= new String [tok.countTokens ()];
				
				for (int i = 0; tok.hasMoreTokens (); )
					defaultDocuments [i++]	= tok.nextToken ();
	        }
			else
			{
	        	defaultDocuments	= new String [0];
			}
		}

		//
		//	allocate the buffer
		//
			
		buffer		= new byte [1024];

		//
		// formatter thingie for directory listings
		//
			
		formatter	= new java.text.SimpleDateFormat ("MM/dd/yy hh:mm a");
	}

	//---------------------------------------------------------------------------------------
	/**
		outputs an html directory listing.
	*/
	
	protected void serveDirectory (HttpServletRequest req, HttpServletResponse resp, String fromPath, ResourceContainer dir) throws IOException
	{
		// The request locale picks the language of the title and header only.
		Locale			loc	= req.getLocale();
		ServletOutputStream	os	= resp.getOutputStream();
		// Escaped because the path comes from the request and is written into markup.
		String			htmlPath	= escapeHtml (fromPath);
		
		os.println ("<HTML><HEAD><TITLE>" + RB.getString (this, loc, "FileServlet.DirectoryTitle", htmlPath) + "</TITLE></HEAD>");
		os.println ("<BODY BGCOLOR=\"#ffffff\">");
		os.println ("<H1>" + RB.getString (this, loc, "FileServlet.DirectoryHeader", htmlPath) + "</H1><HR>");
		os.println ("<PRE>");
	
		String []	names	= new String [dir.getResourceCount ()];
		
		Enumeration e	= dir.getResourceNames();
		
		for (int i = 0; e.hasMoreElements (); i++)
			names [i]	= (String)e.nextElement();

		StringUtils.sortStrings (names);
		
		for (int i = 0; i < names.length; i++)
		{
			Resource	res		= dir.getResource (names [i]);
			String	name	= res.getName();
			
			// These names are left out of listings, matching the 403 that service returns for
			// them.
			if (name.equalsIgnoreCase ("WEB-INF") ||
				name.equalsIgnoreCase ("META-INF"))
			{
				continue;
			}
			
			String	strLen;
			int		pad		= 12;
			
			if (res instanceof ResourceContainer)
			{
				strLen	= "<i>dir</i>";
				// The tags take no visible space. "<i>dir</i>" is 10 characters, so 19 - 10 = 9
				// spaces, and the visible "dir" plus padding is 12 wide, like file sizes. A size
				// of 1234 gets 12 - 4 = 8 spaces.
				pad		= 19;
			}
			else
			{
				strLen	= Long.toString (res.getSize ());
			}

			// Four leading spaces indent every row, taken from the shared 18-space array.
			os.write (this.pad, 0, 4);
			
			os.print (formatter.format (new Date (res.getLastModified ())));
			os.write (this.pad, 0, pad - strLen.length ());
			os.print (strLen);

			os.print (" <A HREF=\"");
			// The name is URL-encoded for the link (a space as %20, which paths decode) and
			// HTML-escaped for the text.
			os.print (resp.encodeURL (URLEncoder.encode (name).replace ("+", "%20")));
			
			// A trailing slash lets the link reach the directory without a redirect.
			if (res instanceof ResourceContainer)
				os.print ('/');
			
			os.print ("\">");
			os.print (escapeHtml (name));
			os.println ("</A>");
		}			

		os.println ("</PRE>");
		os.println ("<HR><BR>");
		os.println ("</BODY></HTML>");
	}

	//---------------------------------------------------------------------------------------
	/**
		converts plain text into its html representation.
	*/
	
	private static String escapeHtml (String s)
	{
		// Null passes through as null. Every other input gets a new string.
		if (s == null)
			return null;
		
		StringBuffer	buf	= new StringBuffer (s.length ());
		
		for (int i = 0; i < s.length (); i++)
		{
			char	c	= s.charAt (i);
			
			switch (c)
			{
				case '<':	buf.append ("&lt;");	break;
				case '>':	buf.append ("&gt;");	break;
				case '&':	buf.append ("&amp;");	break;
				case '"':	buf.append ("&quot;");	break;
				case '\'':	buf.append ("&#39;");	break;
				default:	buf.append (c);
			}
		}
		
		return buf.toString ();
	}

    /**
     * Serves the requested file or directory.
     * @param request  The servlet request we are processing
     * @param response The servlet response we are producing
     *
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException if a read/write error occurs
     */
    
    public void service(ServletRequest request, ServletResponse response)
    		throws ServletException, IOException
	{		
		HttpServletRequest		req	= (HttpServletRequest)request;
		HttpServletResponse		resp	= (HttpServletResponse)response;
		boolean				head	= false;
		
		// POST is served like GET. Any method other than GET, POST or HEAD gets 501.
		if (req.getMethod().equalsIgnoreCase ("get") || req.getMethod().equalsIgnoreCase ("post"))
		{
			head	= false;
		}
		else if (req.getMethod().equalsIgnoreCase ("head"))
		{
			head	= true;
		}
		else
		{
			resp.sendError (HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}

		//
		//	figure out the path within the web-module, using the include
		//	attributes when this request is an include.
		//

		String	path;
		// For an include, the include attributes give the included path, not that of the outer
		// request.
		String	sPath			= (String)req.getAttribute ("javax.servlet.include.request_uri");

		if (sPath == null)
		{
			String	pathInfo	= req.getPathInfo ();
			
			path	= req.getServletPath () + (pathInfo != null ? pathInfo : "");
			// The request's path comes still encoded, as a listing's links encode names: "%20"
			// is a space, while a '+' in a path stays a '+'.
			path	= URLDecoder.decode (path.replace ("+", "%2B"));
		}
		else
		{
			String	pathInfo	= (String)req.getAttribute ("javax.servlet.include.path_info");
			
			// If the servlet_path attribute is missing, the concatenation starts with "null",
			// which the next check rejects with 400.
			path	= ((String)req.getAttribute ("javax.servlet.include.servlet_path")) + (pathInfo != null ? pathInfo : "");
		}
		
		// Only absolute paths within the module are accepted.
		if (path == null || path.length () == 0 || path.charAt (0) != '/')
		{
			resp.sendError (HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// A parent step is refused with 403 before any lookup. Something like "/a/.." is caught by
		// the endsWith test.
		if (path.indexOf ("/../") != -1 || path.endsWith ("/.."))
		{
			resp.sendError (HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		// The comparison ignores case, so "/web-inf/x" is refused too.
		if (path.toUpperCase ().startsWith("/WEB-INF/") ||
			path.equalsIgnoreCase("/WEB-INF") ||
			path.toUpperCase ().startsWith("/META-INF/") ||
			path.equalsIgnoreCase("/META-INF"))
		{
			resp.sendError (HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		//	get the context
		
		ServletContext	servCon	= getServletContext();

		//		
		//	have the context locate the file and pass it back
		//	through a JRunURLConnection, which gives us the target resource
		//	
		
		URL				contentUrl	= servCon.getResource (path);
		JRunURLConnection	contentCon;

		if (contentUrl == null)
			throw new JRunServletException(RB.getString( this, "FileServlet.NotFound"), HttpServletResponse.SC_NOT_FOUND);
		
		contentCon	= (JRunURLConnection)contentUrl.openConnection();
		
		contentCon.connect ();
		
		//
		//	check if this is a directory
		//

		Resource	targetResource	= contentCon.getTargetResource ();
		
		// Jar entries that are containers fall through and are served as files.
		if ((targetResource instanceof ResourceContainer) && !(targetResource instanceof JarResource))
		{
			//	if the path isn't a folder then we need to redirect them to one
			//	If it is, then we look for the welcome files from web.xml
			//	before showing a listing.
			
			if (!path.endsWith ("/"))
			{
				// Redirecting to the slash form makes relative links in a listing or a welcome
				// page resolve inside the directory.
				resp.sendRedirect (req.getContextPath () + path + '/');
			}
			else
			{
				// Welcome files are tried in web.xml order, and the first one that forwards wins.
				for (int i = 0; i < defaultDocuments.length; i++)
				{
					RequestDispatcher	rd	= servCon.getRequestDispatcher (path + defaultDocuments [i]);
					
					if (rd != null)
					{
						try
						{
							rd.forward (req, resp);
							
							return;	// got it
						}
						catch (JRunServletException e)
						{
							// Only a 404 moves on to the next name. Any other error is passed up.
							if (e.getErrorCode () != HttpServletResponse.SC_NOT_FOUND)
								throw e;
						}
					}
				}

				if (!directoryBrowse)
				{
					resp.sendError (HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				
				// For HEAD, only the status and content type are sent.
				resp.setStatus (HttpServletResponse.SC_OK);

				resp.setContentType ("text/html");

				if (!head)
					serveDirectory(req, resp, req.getContextPath () + path, (ResourceContainer) targetResource);
			}

			return;
		}
		
		//
		//	check that the path's end character equals that of the real file
		//

		String	lastPathChar	= path.substring (path.length () - 1);
		String	realPath		= targetResource.getRealPath ();
		
		// The requested path and the real file must end in the same character, ignoring case. Any
		// other request is answered as not found.
		if (!lastPathChar.equalsIgnoreCase (realPath.substring (realPath.length () - 1)))
		{
			throw new JRunServletException(RB.getString( this, "FileServlet.NotFound"), HttpServletResponse.SC_NOT_FOUND);
		}

		//
		//	If the mime type is specified then set it
		//

		String	contentType	= servCon.getMimeType (path);
			
		// When no type is known, the response keeps whatever content type the container gives it.
		if (contentType != null)
			resp.setContentType (contentType);
		
		//
		//	copy the file to the servlet response's output stream
		//
		
		if (!head)
		{
			InputStream		in	= null;
			OutputStream		out	= null;
			
			try
			{
				out	= resp.getOutputStream();
				int	amt;
				
				in		= contentUrl.openStream();
				
				for (amt = in.read (buffer); amt != -1; amt = in.read (buffer))
					out.write (buffer, 0, amt);
			} 
			catch (IOException e)
			{
				// A read or write error is logged, not rethrown, so the client may get a truncated
				// body.
				getLogger().logError(RB.getString(this, "FileServlet.FileError", req.getContextPath () + path), e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close ();
					}
					catch (IOException e)
					{
						// Close errors are only reported when debug logging is enabled.
						if (getLogger().isDebugEnabled ())
							getLogger().logDebug (RB.getString(this, "FileServlet.CloseError", req.getContextPath () + path), e);
					}
				}
			}
		}
    }
	
	///////////////////////////////////////////////////////////////////////////////////
	//                                                               [ Class.Members ]
	///////////////////////////////////////////////////////////////////////////////////

	SimpleDateFormat	formatter;

	//
	//	this is used to pad out directory lists
	//
	
	static final byte [ ]	pad	= new byte [18];
	
	/**
	 * Fills the array with spaces once. No row may ask for more than 18 bytes.
	 */
	static
	{
		for (int i = 0; i < pad.length; i++)
			pad [i] = ' ';
	}
	
	boolean		directoryBrowse;
	String []	defaultDocuments;
	byte []		buffer;
}
