package cydarex.jrun.servlet;

import cydarex.jrun.util.ObjectArrayEnumeration;

import java.util.Enumeration;

import javax.servlet.Servlet;

/** 
	JRun servlet context for each one of the webapps running in the same server.
*/
public class WebappService extends JRunSE {
	
	/**
		Servlets are not exposed by name in this context.
		
		@param name The servlet name.
		@return always <code>null</code>.
	*/
	public Servlet getServlet (final String name) {
		return null;
	}
	/**
		Servlet names are not exposed in this context.
		
		@return an empty list
	*/
	public Enumeration getServletNames () {
		return new ObjectArrayEnumeration ();
	}
	/**
		Servlets are not exposed in this context.
		
		@return an empty list
	*/
	public Enumeration getServlets () {
		return new ObjectArrayEnumeration ();
	}
}
