package cydarex.jrun;

import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/** 
 * This interface is the public interface to JRun's servlet loading
 * subsystem. The servlet manager uses the servlet loader interface
 * to load, unload and reference servlets.
 */
public interface ServletLoader {

    /** 
     * This is the attribute name that should be used to store 
     * servlet loaders in the application.
     */
    public final static String ATTRIBUTE = 
	"cydarex.jrun.ServletLoader";
    
    /**
     * Uses the same "cydarex.jrun.ServletLoader" name prefix as ATTRIBUTE.
     */
    public final static String SERVLET_CLASSPATH =
	"cydarex.jrun.ServletLoader.CLASSPATH";

    /** 
     * Destroys and unloads all servlets.
     */
    public void destroyAll();

    /**
     * Returns the time the servlet geting mapped to a <code>pattern</code> was last used.
     */
    public Calendar getLastRequestTime(String pattern);

	/**
	 * Returns the names of loaded servlets.
	 */
	public Enumeration getLoadedServletNames();

	/**
	 * Returns a reference to a servlet; if it does not exist in memory,
	 * it will be loaded first.
	 */
	public Servlet getServletReference(String name)
		throws ServletException;
    
    /**
     * Returns the time the servlet geting mapped to a <code>pattern</code> was last loaded.
     */
    public Calendar getTimeLoaded(String pattern);

    /**
     * This method can be used by JRun applications to inspect
     * JRun's classpath. This is helpful for servlets, filters and 
     * other application classes that define their own class loader chain.
     *
     * @param name of the class of interest
     * @return Class the class of interest
     */
    public Class loadClass(String name)
		throws ClassNotFoundException;

	/**
	 * This method returns a reference to a servlet.  Before returning the
	 * reference, the requested servlet is examined to see if it has changed.
	 */
	public Servlet loadServlet(String name)
		throws ServletException;

	/**
	 * Reloads the servlet and returns a reference to it.
	 */
	public Servlet reloadServlet(String name)
		throws ServletException;

	/**
	 * Unloads a servlet by name.
	 */
	public void unloadServlet(String name)
		throws ServletException;
}
