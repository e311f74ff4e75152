package cydarex.jrun.servlet;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.Logger;
import cydarex.jrun.NameSpace;
import cydarex.jrun.PageTranslator;
import cydarex.jrun.RequestEventListener;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.ServletInvoker;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.SessionManager;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.LocalFile;
import cydarex.jrun.resource.ResourceContainerManager;
import cydarex.jrun.resource.VirtualResourceContainer;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.Utils;
import cydarex.jrun.util.WebAppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**

 * The servlet that implements most of JRun: it acts as the servlet context,

 * servlet loader, name space and invoker of a web application.

*/



public class JRunSE extends ServletService implements ServletContext, ServletLoader, NameSpace, ServletInvoker {

  private static final String JNDI_ENV_CONTEXT = "java:comp/env/";



  protected static final String HOST_PREFIX = "webapp.host.";



  /**
   * Empty until initServletLoader fills it.
   */
  private String appClasspath[] = new String[0];

private NameSpace _naming;



  ServletInvoker invoker;



  private Object servletLoaderLock;



  /**
   * Shared by all instances; setServerClassLoader affects only loaders created after the call.
   */
  private static ClassLoader serverClassLoader = SystemClassLoader.instance();



  protected JRunResourceManager resourceMgr;



  protected ResourceAuthenticator authenticator;


  private JRunProperties props;


  OrderedProperties webProps;

  

  /**

   * Set of properties as defined by the \<context-param\> elements in web.xml

   */

  OrderedProperties contextProps;

  

  /**

   * settings for "Session" persistence and timeouts

  */

  private SessionManager sessionContext;


  /**

   * Last time JRun checked for a reload

  */

  protected long reloadCheckTime;

  /**
   * Number of msec between checks for reloads

  */

  protected long reloadCheckInterval;



  protected HashtableNS attributes;



  /** The following fields are set during init and are not synchronized */

  private Mapping servletMaps[];

  private String defaultServlet;

  private String contextPath;

  private String contextHostAttr;



  private PageTranslator jspTranslator;



  private Vector loadedServices;



  private boolean destroyed;



  private Vector requestEventListeners;

  

	private JRunServletLoader servletLoader;



  public FlatCache ndCache;

  public FlatCache rdCache;


  public JRunSE() {
	_naming = new HashtableNS();
	attributes = new HashtableNS();
	// Attributes are also reachable through the name space as "attributes".
	bindName("attributes", attributes);
    // Until init loads invoker services, requests go directly to this object's service method.
    invoker = this;
    contextPath = "";
    ndCache = new FlatCache();
    rdCache = new FlatCache();
  }

  /**
   * Bind the EJB references and environment entries from web.xml into JNDI
  */

  private void bindJNDIRefs(OrderedProperties props) {

    InitialContext ic = null;

    try {

      ic = new InitialContext();

    } catch (NamingException e) {

      if (getLogger().isErrorEnabled()) {

        getLogger().logError(RB.getString(this, "JRunSE.JNDINamingException", e, getServletName()));

      }

    }

    
    // Keys have the form "web-app.ejb-ref.<name>.ejb-ref-type". The segment before the last dot is
    // the name. "web-app.ejb-ref.Cart.ejb-ref-type" is bound at "java:comp/env/Cart" to whatever
    // is found at "java:comp/env/ejb/<link>".
    Enumeration en = props.getProperties("web-app.ejb-ref.*.ejb-ref-type").propertyNames();

    while (en.hasMoreElements()) {

      String key = (String) en.nextElement();

      String prefix = key.substring(0, key.lastIndexOf('.'));

      String name = prefix.substring(prefix.lastIndexOf('.')+1);

      String link = props.getProperty(prefix + ".ejb-link");


      if (link == null || link.equals("")) {

	
		  if (getLogger().isWarningEnabled()) {

	
			getLogger().logWarning(RB.getString(this, "JRunSE.NoEJBLinkElement", name, getServletName()));

	
		  }

	
		// A reference without ejb-link is only warned about and left unbound.
		continue;

      }

      

      String jndiName = JNDI_ENV_CONTEXT + name;

      

      try {

		link = JNDI_ENV_CONTEXT + "ejb/" + link;

	if (ic.lookup(link) != null) {

	  ic.bind(jndiName, ic.lookup(link));

	  if (getLogger().isDebugEnabled()) {

	    getLogger().logDebug(RB.getString(this, "JRunSE.EJBRefBound", link, jndiName));

	  }

	}

      } catch (NamingException e) {

		if (getLogger().isErrorEnabled()) {

	        getLogger().logError(RB.getString(this, "JRunSE.JNDINamingException", e, getServletName()));

		}

      }

    } // EJB refs



    en = props.getProperties("web-app.env-entry.*.env-entry-type").propertyNames();

       

    while (en.hasMoreElements()) {

      String key = (String) en.nextElement();

      String type = props.getProperty(key);

      String prefix = key.substring(0, key.lastIndexOf('.'));

      String name = prefix.substring(prefix.lastIndexOf('.')+1);

      name = JNDI_ENV_CONTEXT + name;

      // The entry's value is stored under the prefix key itself. Types other than Boolean,
      // Integer, Double and Float are bound as the raw String.
      String value = props.getProperty(prefix);

      try {

	Object object;

	if (type.equals("java.lang.Boolean")) {

	  object = Boolean.valueOf(value);

	} else if (type.equals("java.lang.Integer")) {

	  object = Integer.valueOf(value);

	} else if (type.equals("java.lang.Double")) {

	  object = Double.valueOf(value);

	} else if (type.equals("java.lang.Float")) {

	  object = Float.valueOf(value);

	} else {

	  object = value;

	}

	ic.bind(name, object);

	if (getLogger().isDebugEnabled()) {

	  getLogger().logDebug(RB.getString(this, "JRunSE.ENVRefBound", name, value));

	}

      } catch (NamingException e) {

	if (getLogger().isErrorEnabled()) {

	  getLogger().logError(RB.getString(this, "JRunSE.JNDINamingException", e, getServletName()));

	}

      }

    } // ENV refs

  }

  /**

   * Register an object in the local context as a bound Object

   *

   * @param name Name to bind to in context

   * @param object Object to bind as

   */

  public void bindName(final String name, final Object object) {

		_naming.bindName(name, object);



  }

  

  /**

   * Just check if the given name is in the context

   *

   * @param name Binding of Object to check

   * @return true if the given name is in the context

   */

  public boolean containsName(final String name) {

			return _naming.containsName(name);

  }

  

  /**

   * Stop JRun cleanly

   * This should cause all resources to be flushed that

   * are cached by servlets. Notably connection pools

   * should be flushed at this point

   */

  public void destroy() {

    // Fast off-thread processing

    if (destroyed) return;



    // Double check: the first test avoids locking after shutdown, and this one lets only one
    // thread run the teardown.
    synchronized (this) {

      if (destroyed) return;

      destroyed = true;

    }



    // Servlets are destroyed before services, and services go in reverse load order.
    servletLoader.destroyAll(true);

		super.destroy();
    

    // Shutdown services in reverse order of startup

    if (loadedServices != null) {

      Servlet svc;

      for (int i = loadedServices.size()-1; i >= 0; i--) {

	svc = (Servlet) loadedServices.elementAt(i);

	// Service shutdown is logged at info level for the server context and at debug level for web
	// applications.
	if (!isWebApp()) {

	  getLogger().logInfo(RB.getString(this, "JRunSE.Destroying", svc.getServletConfig().getServletName()));

	} else {

	  getLogger().logDebug(RB.getString(this, "JRunSE.Destroying", svc.getServletConfig().getServletName()));

	}

        getLogger().flush();

	// A failing service is logged so the remaining services still get destroyed.
	try {

	  svc.destroy();

	} catch (Throwable t) {

	  getLogger().logError(RB.getString(this, "JRunSE.Destroying", svc.getServletConfig().getServletName()), t);

	}

      }

      loadedServices = null;

    }      

  }

  public void destroyAll() {

	servletLoader.destroyAll();



  }

  /**

   * Lookup a servlet assigned to the given key

   *

   * This queries for the property name. If it it found then generate

   * the key "cydarex.jrun.service.&lt;property-value&gt;" and searches for that value

   *

   * @param key Key of service to find

   * @return Object associated with key or null if none could be found

   */

  public Object findService(String key) {

    String svCtxName = getInitParameter(key);

    if (svCtxName != null) {

      return getAttribute(SERVICE_PREFIX + svCtxName);

    } else {

      return null;

    }

  }

  /**

   * Get value of attribute in this context

   *

   * @param key Attribute key

   * @return Attribute value

   */

  public Object getAttribute(String key) {

	return attributes.get(key);



  }

  /**

   * Get all of the attribute names

   * @return An enumeration of the attribute names

   */

  public Enumeration getAttributeNames() {

	return attributes.keys();



  }



  public ResourceAuthenticator getAuthenticator() {



    return authenticator;



  }



  /**

   * Return the servlet context for the URL given

   *

   * @param uriPath URL to seek the context for

   * @return the servlet context for the URL given

   */

  public ServletContext getContext(String uriPath) {

    // uriPath must start with '/'; otherwise IllegalArgumentException. Errors while loading the
    // target context are logged, and null is returned.
    if(uriPath.indexOf('/')!=0)

      throw new IllegalArgumentException();



    JvmContext jvmCtx = (JvmContext)getServletContext();

    // Only the mappings stored under this context's host attribute are searched, so getContext
    // resolves within the same host.
    String prefix = Mapping.findMatchingPrefix( (Mapping[])jvmCtx.getAttribute(contextHostAttr), uriPath);



    try {

      return (ServletContext)jvmCtx.getServletReference(prefix);



	}catch(ServletException ex){

      getLogger().logError("Error initializing {0}",ex);

    }catch(ClassCastException ex){

      getLogger().logError("Error initializing {0}",ex);

    }

    return null;

  }



  public String getCustomErrorHandler(Throwable t, int errorCode) {



    if (webProps == null) return null;



    String path = null;



    if (t != null) {

      Class cls = t.getClass();

      

      // Walks the exception's class chain for an exception-type error page. For example,
      // FileNotFoundException, then IOException, Exception and Throwable. Object itself is never
      // looked up.
      while (true) {

		path = webProps.getProperty("web-app.error-page.exception-type." + cls.getName());

		if (path == null) {

			cls = cls.getSuperclass();

	                if (cls == null || cls.equals(Object.class)) {

					break;

				}

		} else break;

      }

      // A ServletException with no page of its own falls back to its root cause. The recursive
      // call also applies the error-code lookup, and a null root cause goes straight to it.
      if (path == null && t instanceof ServletException) {

        path = getCustomErrorHandler(((ServletException) t).getRootCause(), errorCode);

      }

    }

    

    if (path == null) {

      path = webProps.getProperty("web-app.error-page.error-code." + errorCode);

    }

    

    return path;



  }




  protected String getDefaultServlet() {



    return defaultServlet;



  }



  public String getInitParameter(String name) {

	  String val;

	 // Lookup order is context-param, then web.xml properties, then JRun properties; the
	 // superclass is used only when no JRun properties exist yet.
	 if(contextProps != null && (val = contextProps.getProperty(name)) != null ) return val;

	 if(webProps != null && (val = webProps.getProperty(name)) != null ) return val;

	 if(props != null) {
	 	return props.getInitParameter(name);

	 }

	 else return super.getInitParameter(name);

  }

  /**

   * Get a list of the context init parameter names

   *

   * @return the parameter names

   */

  public Enumeration getInitParameterNames() {

  	// Valid only after loadConfig has set contextProps; before that there is nothing to enumerate.
  	return contextProps.keys();
  }

  public Calendar getLastRequestTime(String servletName) {



    return servletLoader.getLastRequestTime(servletName);



  }

  /**

   * Get a list of loaded servlets

   *

   * @return a list of loaded Servlets

   */

  public Enumeration getLoadedServletNames() {



    return servletLoader.getServletClassNames();



  }

  /**

   * Get the maximum supported servlet API version

   *

   * @return The major version of this servlet container

   */

  public int getMajorVersion() {



    return 2;



  }

  /**

   * Routine to get the mime type for a file

   *

   * @param fileName Name of file including path

   * @return Mime type or null if not found

   */

  public String getMimeType(String fileName) {



    int idx = fileName.lastIndexOf('.');



    if (idx == -1) {

      return null;

    }



    // The extension is lowercased, so "Index.HTML" looks up "html". web.xml mime mappings take
    // precedence over webapp.mime-mapping entries. "name." gives an empty extension.
    String type, ext = fileName.substring(idx+1).toLowerCase();



    if (webProps != null) {

      type = webProps.getProperty("web-app.mime-mapping." + ext);

      if (type != null) return type;

    }

    type = props.getProperty("webapp.mime-mapping." + ext);

    return type;





  }

  /**

   * Get the minimum supported servlet API version

   *

   * @return The minor version of this servlet container

   */

  public int getMinorVersion() {



    return 2;



  }

  /**

   * Get number of names in the context

   *

   * @return The number of names in the context

   */

  public int getNameCount() {

	return _naming.getNameCount();



  }

  /**

   * Map from an alias for a servlet to its class name

   *

   * This uses the "&lt;name&gt;.class" parameter and the web.xml servlet

   * definitions; a JSP servlet is translated and its generated servlet name returned

   * @param name Alias to convert

   * @return Class name of the servlet or the name itself

   */

  public String getNameFromAlias(String name) {



    String className = null;



    // A name listed in jrun.services skips its "<name>.class" parameter and resolves only through
    // web.xml or to itself.
    if (!isService(name)) {

      className = getInitParameter(name+".class");

    }



    if (className == null && webProps != null) {

      String descriptorKey = "web-app.servlet."+name+".servlet-class";



      className = webProps.getProperty(descriptorKey);

      if (className == null && jspTranslator != null) {

		descriptorKey = "web-app.servlet."+name+".jsp-file";



		className = webProps.getProperty(descriptorKey);

		if (className != null) {

	    	try {

	      		jspTranslator.translatePage(className, true);

	    	} catch (ServletException e) {

	      		getLogger().logWarning(RB.getString(this, "JRunSE.TranslationError", className), e);

	      		// A JSP that fails translation makes the alias resolve to null, not to the name.
	      		return null;

	    	}

		    return jspTranslator.getServletName(className);

		}

      }

    }



    if (className == null) {

      className = name;

    }

    return className;



  }

  /**

   * Creates a dispatcher for the servlet or servlet chain specified

   * @param uri Servlet to get a dispatcher for.  This can be a chain of servlets

   * @return The dispatcher or null if one cannot be produced

   */

  public RequestDispatcher getNamedDispatcher(String uri) {

    // A dispatcher is cached only when every servlet in the comma-separated chain loads. On
    // failure, null is returned and nothing is cached, so the next call tries again. "a, b" checks
    // "a" and "b" after trimming.
    RequestDispatcher dispatcher = (RequestDispatcher) ndCache.get(uri);

    if (dispatcher == null) {

      try {

		int start, end, len=uri.length();

		


		for (start=0; start<len; start=end+1) {

			end = uri.indexOf(',', start);

			if (end == -1) end = len;

	  		 Servlet servlet = getServletReference(uri.substring(start, end).trim());
	  		

	  		 if (servlet == null) return null;

		}

      } catch (ServletException e) { return null; }

	

      dispatcher = new JRunNamedDispatcher(uri, this);

      ndCache.put(uri, dispatcher);

    }

    return dispatcher;

  }

  /**

   * Get all names in the context

   *

   * @return an Enumeration containing the names

   */

  public Enumeration getNames() {

	return _naming.getNames();



  }

  /**

   * Returns JRun's properties object

   */

  public JRunProperties getProps() {



    return props;



  }

  /**

   * Map a relative path to an absolute path

   *

   * @param uri Path to map

   * @return Real path

   */

  public String getRealPath(String uri) {



    return resourceMgr.getRealPath(uri);



  }

  /**

   * Get a dispatcher for the given path.

   * @param uri Path to dispatch

   * @return The dispatcher or null if one cannot be produced

   */

  public RequestDispatcher getRequestDispatcher(String uri) {

    if (uri == null) {

      throw new IllegalArgumentException(RB.getString(this, "JRunSE.UriNullError"));

    }

    if (uri.indexOf('/') != 0) {

      throw new IllegalArgumentException(RB.getString(this, "JRunSE.UriNoLeadingSlashError"));

    }



    // The cache key is the full uri. service() appends the query string first, so each distinct
    // query gets its own entry.
    RequestDispatcher dispatcher = (RequestDispatcher) rdCache.get(uri);

    if (dispatcher == null) {

      dispatcher = new JRunRequestDispatcher(contextPath, uri, this);

      rdCache.put(uri, dispatcher);

    }

    return dispatcher;

  }

  /**

   * Simple convenience routine to check and return the request for the current thread or null if there is no request

   * @return ServletRequest that belongs to current thread

   */

  ServletRequest getRequestFromThread() {

    Thread currentThread = Thread.currentThread();



    if (currentThread instanceof WorkerThread) {

      WorkerThread t = (WorkerThread) currentThread;

      return (ServletRequest) t.getServletRequest();

    } else {

      return null;

    }

  }

  /**

   * Convenience routine to get a URL to the resource that is mapped to the given path

   *

   * @param name Path to map

   * @return URL to path

   */

  public URL getResource(String name) {



    return resourceMgr.getResourceURL(name);



  }

  /**

   * Convenience routine to get a stream to a resource that is mapped to the given path

   *

   * @param name Path to map

   * @return Stream to path

   */

  public InputStream getResourceAsStream(String name) {



  	try {

      return resourceMgr.getResourceAsStream(name);

    } catch (IOException e) {

      if (getLogger().isWarningEnabled()) {

		getLogger().logWarning(RB.getString(this, "JRunSE.ResourceIOException", name), e);

      }

      return null;

    }



  }

	/**
	* A simple means to get the server classloader
	*/
	public static ClassLoader getServerClassLoader(){
		return serverClassLoader;

	}

	/**
	 * A publish string w/ version info
	 */
	public String getServerInfo(){
	      return RB.getString(this, "JRun.Product")+" "+
			getInitParameter("jrun.version");
	}
  /**

   * Load the given servlet and init it.

   *

   * @param name Name of servlet to load

   * @return The loaded servlet, or null if its class could not be found

   * @exception ServletException if the servlet could not be loaded

   */

  public Servlet getServlet(String name) throws ServletException {



    try {

      return getServletReference(name);

    } catch (ServletException e) {

      // A missing servlet class yields null rather than an exception; every other load failure is
      // rethrown.
      if (e.getRootCause() instanceof ClassNotFoundException) {

	if (getLogger().isDebugEnabled()) {

	  getLogger().logDebug(RB.getString(this, "JRunSE.ServletNotFound", name), e);

	}

	return null;

      }

      throw e;

    }



  }

  /**

   * Information about this servlet for display

   */

  public String getServletInfo() {



    return RB.getString(this, "JRunSE.ServletInfo");



  }

  /**

   * Convenience routine to return an array of the servlet/jsp mappings in this context

   *

   * @return Array of mappings

   */

  public Mapping[] getServletMappings() {



    return servletMaps;



  }

  /**

   * Enumeration of loaded servlet names

   *

   * @return An enumeration of the servlet names loaded in this context

   */

  public Enumeration getServletNames() {

    return servletLoader.getServletsHash().keys();

  }

  /**

   * This creates and loads the specified servlet, reloading it if its class was modified

   *

   * @param name the Name of the servlet to create

   * @return The loaded servlet

   * @exception ServletException thrown if servlet cannot be loaded

   */



  public Servlet getServletReference(String name) throws ServletException {



    Servlet servlet = servletLoader.loadServlet(name);



    if (servlet == null) {

      return null;

    }



    /* See if we need to reload the servlet class      */

    long checkTime = WorkerThread.currentTimeMillis();



    // A reload check runs only for classes that came from the webapp loader or the JSP loader,
    // only when reload.checkInterval is not negative, and at most once per interval. For example,
    // with an interval of 1000 ms and the last check at t=5000, a request at t=5800 skips the
    // check and a request at t=6001 runs it.
    if ((servlet.getClass().getClassLoader() instanceof JRunServletLoader || servlet.getClass().getClassLoader() instanceof JSPClassLoader)

	&& (reloadCheckInterval >= 0)

	&& ((checkTime - reloadCheckTime) > reloadCheckInterval)) {



      // The timestamp is advanced before the lock is taken, so other threads arriving in the same
      // interval skip the check instead of queueing on servletLoaderLock.
      reloadCheckTime = checkTime;



      synchronized (servletLoaderLock) {

	if (servletLoader.isClassModified(name)) {

	  // A changed class from the webapp loader cannot be swapped alone. Every servlet is
	  // destroyed, a fresh loader replaces the old one, and startup servlets are preloaded again.
	  // The session manager is pointed at the new loader. If the requested servlet then fails to
	  // load, null is returned.
	  if (servlet.getClass().getClassLoader() instanceof JRunServletLoader) {

	    if (getLogger().isDebugEnabled()) {

	      getLogger().logDebug(RB.getString(this, "JRunSE.ReloadingAll", name));

	    }

	    destroyAll();

	    servletLoader = servletLoader.createServletLoader();

	    preloadServlets();

	    if (sessionContext != null) sessionContext.setClassLoader(servletLoader);

	    try {

	      servlet = servletLoader.loadServlet(name);

	      if (servlet != null) return servlet;

	    } catch (Exception e) {

	      log("getServlet \"" + name + "\"", e);

	    }

	    return null;



	  }



	  if (getLogger().isDebugEnabled()) {

	    getLogger().logDebug(RB.getString(this, "JRunSE.ReloadingJSP", name));

	  }

	  // A changed JSP class is reloaded on its own; other servlets keep running.
	  servlet = servletLoader.reloadServlet(name);

	}

      }

    }

    return servlet;

  }

  /**

   * Get an enumeration of the loaded servlets

   *

   * @return an enumeration of loaded servlets

   */

  public Enumeration getServlets() {



    return servletLoader.getServlets();



  }

  SessionManager getSessionManager() {



    return sessionContext;



  }

  /**

   * Get time Servlet was loaded

   *

   * @param name Name of servlet to get the time for

   * @return Calendar that indicates the time the servlet was loaded

   */

  public Calendar getTimeLoaded(String name) {



    return servletLoader.getTimeLoaded(name);



  }

  /**

   * Initialize JRun.

   */

  public void init() throws ServletException {



    // The resource manager is set up first because loadConfig reads web.xml and webapp.properties
    // through getResourceAsStream.
    resourceMgr = initResourceManager();

		bindName("resources", resourceMgr);




    props = loadConfig();

    setAttribute("jrun.props", props);

		bindName("properties", props);



    String rootdir = getInitParameter("jrun.rootdir");

    if (rootdir != null)

      setAttribute("jrun.rootdir", rootdir);



	String tmpdir = getInitParameter("tempdir");

	if (tmpdir != null && isWebApp()) {

      File dir = new File(tmpdir);

      if (!dir.exists()) {

  		if (!dir.mkdirs()) {

  	  		getLogger().logError(RB.getString(this, "JRunSE.mkTempDirError", dir.getAbsolutePath()));



  		}

      }

	  // The attribute is set even when mkdirs fails; only an error is logged.
	  setAttribute("javax.servlet.context.tempdir", dir);



	}



	// Set the server name as a context attribute

	ServletService svr = this;

	// Walks up the parent contexts until the JVM-level context is reached. Every parent on the way
	// must be a JRunSE, or the cast fails.
	while (!(svr instanceof JvmContext)) {

	  svr = (JRunSE) svr.getServletContext();

	}

	setAttribute("jrun.server.name", svr.getServletName());



	Vector mappings = loadMappings();

	this.servletMaps = new Mapping[mappings.size()];

	mappings.copyInto(servletMaps);

	Mapping.sort(servletMaps);



	this.defaultServlet = getStringParameter("webapp.defaultservlet", null);



    // The order matters. Services are loaded through the servlet loader, so it must exist first.
    // The session manager needs the loader. The JSP translator must be found before preloading,
    // because getNameFromAlias uses it for jsp-file servlets.
    initServletLoader();



	initServices();



	sessionContext = (SessionManager) findService("webapp.SessionManager");

    if (sessionContext != null) sessionContext.setClassLoader(servletLoader);



    authenticator = (ResourceAuthenticator) findService("webapp.ResourceAuthenticator");



	jspTranslator = (PageTranslator) findService("webapp.PageTranslator");

    preloadServlets();



    getLogger().logInfo(RB.getString(this, "JRunSE.Ready", getServletName()));

    getLogger().flush();

  }

  /**

   * Set up the JRun resource manager and its support containers

   * @exception ServletException The rootdir could not be resolved

   */

  protected JRunResourceManager initResourceManager() throws ServletException {



    String rootdir = getStringParameter("rootdir", ".");



    VirtualResourceContainer resources;



    // With the web server's root, content comes from the web server, but WEB-INF is still bound
    // from the local rootdir.
    if (getBooleanParameter("use-webserver-root", false)) {



      RequestRealPathResolver pathResolver = new RequestRealPathResolver(this);



      WebserverResourceContainer webResources = new WebserverResourceContainer(pathResolver);



      ResourceContainer webinf = (ResourceContainer)GlobalNameSpace.getNameSpace().resolveName("/localfs/" + rootdir + "/WEB-INF");

      if (webinf == null) throw new ServletException(RB.getString(this, "JRunSE.NoRootdir", rootdir));

      webResources.bindResource("WEB-INF", webinf);

      resources = webResources;



    } else {



      ResourceContainer localfs = (ResourceContainer)GlobalNameSpace.getNameSpace().resolveName("/localfs/" + rootdir);

      if (localfs == null) throw new ServletException(RB.getString(this, "JRunSE.NoRootdir", rootdir));



      resources = new VirtualResourceContainer("webapp", localfs);



    }



    // This context is bound at "/apps/<servlet name>" in the global name space. Its resources live
    // under "/apps/<servlet name>/resources".
    String apps = "/apps/" + getServletName();

    GlobalNameSpace.getNameSpace().bindName(apps, this);



    return new JRunResourceManager(apps+"/resources", new ResourceContainerManager(resources));



  }

  /**

   * Load the startup services

   * This initializes the "startup" services

   * @exception ServletException Could not load service

   */

  void initServices() throws ServletException {



    Logger logger = null;



    loadedServices = new Vector();



    // run startup servlets

    String services = getInitParameter("services");

    // "services" must be set, since StringTokenizer rejects a null string. loadConfig copies it
    // from webapp.services.
    StringTokenizer svcTK = new StringTokenizer(services, ",");

    String svc = null;

    Servlet svObj = null;

    boolean success=false;

    try {

      while (svcTK.hasMoreTokens()) {

        svc = svcTK.nextToken();

        // The ejb service is skipped, not failed, when Utils.getVMVersion() reports below 100200.
        if (svc.equals("ejb") && (Utils.getVMVersion()< 100200)) {

          //Only attempt to load ejb jrun service when using JDK 1.2 or higher

          getLogger().logWarning(RB.getString(this,"JRunSE.ServiceSkipped-InvalidVM",

                           svc,System.getProperty("java.version")));

          continue;

        }



        JRunServletConfig scfg = new JRunServletConfig(svc, this, props);



        getLogger().logInfo(RB.getString(this, "JRunSE.Loading", svc));





        String className = getInitParameter(svc+".class");

        if (className == null)

	    throw new ServletException(RB.getString(this, "JRunSE.NoSuchService", svc));



        svObj = servletLoader.loadServletInstance(className, scfg);



        servletLoader.addServlet(svc, svObj);

	    if (svObj instanceof ServletInvoker) {

	      ServletInvoker sv = (ServletInvoker) svObj;

	      // Each ServletInvoker service wraps the invoker loaded before it, so the last one loaded
	      // is outermost. This object stays innermost, and its own setNextInvoker does nothing.
	      sv.setNextInvoker(invoker);

	      invoker = sv;

	    }



		// A service that is a NameSpace is bound under its own name,

		// replacing any earlier binding

        if (svObj instanceof NameSpace) {

	      bindName(svc, (NameSpace)svObj);

	    }



	    loadedServices.addElement(svObj);



	    // The logger service is looked up after each service loads until one is found. Services
	    // loaded earlier keep using the logger that was current when they started.
	    if (logger == null) {

          logger = (Logger)findService("jrun.Logger");

          if (logger != null) {

			setLogger(logger);

			resourceMgr.setLogger(logger);

          }

        }



        if (svObj instanceof RequestEventListener) {

          if (requestEventListeners == null) requestEventListeners = new Vector();

		  requestEventListeners.addElement(svObj);

        }

      }

      success = true;

    } finally {

      // The failure note is logged only when at least one token was read. Any error while logging
      // is swallowed so the original exception still propagates.
      if (!success && svc != null) {

	try {

	  getLogger().logError(RB.getString(this, "JRunSE.ServiceFailureNote."+svc));

	}catch(Exception ignore){}

      }

    }



  }

  /**

   * Load the servlet loader with the list of paths to search when loading

   * servlets based on class name. See the "webapp.classpath" key in the servlet configuration

   */

	protected void initServletLoader() {
	String vec;


	servletLoaderLock = new Object();
	// Convert paths to params



	vec = getInitParameter("webapp.classpath");

	if (vec == null) {

	  vec = "/WEB-INF/classes;/WEB-INF/lib;/WEB-INF/jsp";

	}

	// look for a ; else use :
	String delimiter = ";";

	// ';' is preferred as the separator; ':' is used only when no ';' appears. For example,
	// "/WEB-INF/classes:/WEB-INF/lib" yields two entries, and a single path with neither character
	// yields one.
	if (vec.indexOf(delimiter) == -1)
	  delimiter = ":";



	StringTokenizer st = new StringTokenizer(vec, delimiter);

	// StringTokenizer drops empty tokens, so "a;;b" gives a two-element classpath.
	appClasspath = new String[st.countTokens()];



	for (int x=0; x<appClasspath.length; x++) {

      appClasspath[x] = st.nextToken();

	}



    servletLoader = new JRunServletLoader(this, serverClassLoader, appClasspath);

		bindName("servlets", servletLoader);


    // The parameter is in seconds and is stored in milliseconds. The default 1 gives 1000; -1
    // gives -1000, which turns reload checks off.
    reloadCheckInterval = 1000*getIntegerParameter("reload.checkInterval", 1);



	// Zero makes the first request after init run a reload check, because any current time minus 0
	// exceeds the interval.
	reloadCheckTime = 0;



  }

  /**

   * Check to see if a property is a service, thus intended to give access to a service instead of a servlet

   *

   * This looks for the property in the "jrun.services" list

   *

   * @param name Name of property to check

   * @return true if service

   */

  public boolean isService(String name) {



    String svcList = getInitParameter("jrun.services");

    boolean isSvc = false;

    if (svcList != null) {

      int end, len = svcList.length();

      // jrun.services is a comma list compared after trimming. For example, "logger, sessions"
      // matches "sessions" but not "session".
      for (int start=0; start<len; start=end + 1) {

	end = svcList.indexOf(',', start);

	if (end == -1) end = len;

	String test = svcList.substring(start, end).trim();

	if (test.equals(name)) {

	  isSvc = true;

	  break;

	}

      }

    }

    return isSvc;



  }

  /**

   * Check to see if a servlet is a service

   *

   * Does a simple lookup to see if the passed servlet is in

   * fact a "start-up" service

   *

   * @param servlet Servlet to check for

   * @return  True if it is a service

   *

   */

  protected boolean isService(Servlet servlet) {



    boolean isSvc = false;



    if (loadedServices != null) {

      for (int i=0; i<loadedServices.size(); i++) {

	if (loadedServices.elementAt(i) == servlet) {

	  isSvc = true;

	  break;

	}

      }

    }



    // Check current servlet too

    if (!isSvc && servlet == this) isSvc = true;



    return isSvc;



  }

  /**

   * Checks if the context is a web application, i.e. has a "webapp.name" parameter

   *

   * @return True if a web application

   */

  protected boolean isWebApp() {



    boolean isWebapp = false;



    if (getInitParameter("webapp.name") != null) isWebapp = true;

    return isWebapp;



  }

  /**

   * Load the given class using the servlet loader

   *

   * @param className Name of class to load

   * @return The loaded class

   * @exception 	ClassNotFoundException if the class cannot be found

   *

   */

  public Class loadClass(String className) throws ClassNotFoundException {



    return servletLoader.loadClass(className);



  }

  /**

   * Load the web.xml's supplied properties into our table

   */



  protected JRunProperties loadConfig() throws ServletException {



    webProps = new OrderedProperties();



    // dtd mappings from the parent context's init parameters

    ServletContext ctx = getServletContext();

    // Parent dtd-mapping parameters are copied into webProps before web.xml is parsed into the
    // same table.
    if (ctx != null) {

      Enumeration initParmEnum = ctx.getInitParameterNames();

      while(initParmEnum.hasMoreElements()){

        String key = (String)initParmEnum.nextElement();

        if ( key.startsWith("webapp.dtd-mapping.") ) {

          String val = ctx.getInitParameter(key);

          webProps.put(key, val);



        }

      }

    }



    InputStream is = null;

    Vector[] parseEx = null;

    try {

      is = getResourceAsStream("/WEB-INF/web.xml");

      if (is == null) throw new ServletException(RB.getString(this, "JRunSE.NoWebApp"));

      parseEx = WebAppUtil.deploymentDescriptorToProperties(is, webProps);

    } catch (Exception e) {

      throw new ServletException(e);

    } finally {

      if (is != null) {

		try {

	  	  is.close();

		} catch (IOException io) {}

      }

    }

	bindJNDIRefs(webProps);

    // Index 0 holds parse warnings and index 1 parse errors; both are only logged, and loading
    // continues.
    if (parseEx[0].size() > 0) {

      for( int i=0; i<parseEx[0].size(); i++ ){

        getLogger().logWarning(((Exception)parseEx[0].elementAt(i)).getMessage());

           

      }

    }

    if (parseEx[1].size() > 0) {

      for (int i=0; i<parseEx[1].size(); i++) {

	getLogger().logError(((Exception)parseEx[1].elementAt(i)).getMessage());

      }

    }



	setAttribute("jrun.webprops", webProps);

	bindName("web.xml-properties", webProps);



    // Set contextProps so they can be used throughout application initialization.

    contextProps = WebAppUtil.getContextParams(webProps);



    String displayName = webProps.getProperty("web-app.display-name");

    String description = webProps.getProperty("web-app.description");

    if (displayName != null) {

      getLogger().logInfo(RB.getString(this, "JRunSE.StartingWebApp", getServletName(), displayName, description));

    }



    JRunProperties props = loadJRunProperties("/WEB-INF/webapp.properties");



    // Set 'services' parameter

    props.setProperty("services", props.getInitParameter("webapp.services"));



	// Define the temp directory

	String tmpdir = props.getInitParameter("webapp.tempdir");

	if (tmpdir == null) {

	  tmpdir = getRealPath("/WEB-INF/tmp");

	}

	props.setProperty("tempdir", tmpdir);



    // Set webapp name

    props.setProperty("webapp.name", getServletName());

    // Both branches of initResourceManager build a VirtualResourceContainer, so this cast holds.
    VirtualResourceContainer webResourceContainer = (VirtualResourceContainer)resourceMgr.getRootResourceContainer();



    // Add any mappings

    String key, mapping;

    // "webapp.path-mapping./img=/data/img" binds "/img" to a directory or file. A missing path is
    // only warned about.
    for (Enumeration e=props.keys(); e.hasMoreElements(); ) {

      key = (String)e.nextElement();

      String prefix = "webapp.path-mapping.";

      if (key.startsWith(prefix)) {





		mapping = key.substring(prefix.length());

		String path = props.getProperty(key);

		String canonicalPath; // For printout only



		File file = new File(path);

		try {

	  	  canonicalPath = file.getCanonicalPath();

		} catch (IOException e2) {

	  	  canonicalPath = file.getAbsolutePath();

		}



		if (file.exists()) {

	  	  if (getLogger().isDebugEnabled()) {

	    	getLogger().logDebug("adding virtual resource binding: " + mapping + "=" + canonicalPath);

	  	  }

	  	  if (file.isDirectory()) {

	    	webResourceContainer.bindResource(mapping, new LocalDirectory(file));

	  	  } else {

	    	webResourceContainer.bindResource(mapping, new LocalFile(file));

	  	  }

		} else {

	  	  getLogger().logWarning(RB.getString(this, "JRunSE.VirtualResourceBindingFailed", mapping, canonicalPath));

		}

      }

    }



    props.setProperty("webapp.rootdir", getInitParameter(getServletName() + ".rootdir"));

    // Expansion runs after webapp.name, tempdir, services and rootdir are set.
    props.expandVariables();



    return props;



  }

  /**

   * Load variable substituted JRun standard properties from the given resource

   * @param resource Resource path of the properties file

   * @return Loaded properties

   */

  protected JRunProperties loadJRunProperties(String resource) {



    InputStream is;

    JRunProperties props;



    try {

      is = getResourceAsStream(resource);

      if (is != null) {

		try {
			props = new JRunProperties(getServletConfig(), is);
		} finally {
			is.close();
		}


		return(props);

      }

    } catch (IOException e) {

      if (getLogger().isDebugEnabled()) {

		getLogger().logDebug(RB.getString(this, "JRunSE.ErrorLoadingProps", resource), e);

      }

    }

    // A missing or unreadable resource yields properties built only from the servlet config.
    props = new JRunProperties(getServletConfig());

    return props;



  }

  /**

   * Load name-&gt;pattern/target associations for the servlet/jsp mapping

   *

   * This grabs a list of "name=&lt;value&gt;" pairs and enumerates them.

   *

   * @return Vector of Mapping objects

   * @exception ServletException servlet couldn't be loaded

   */

  protected Vector loadMappings() throws ServletException {

    Vector mappings = new Vector();



    // mappings from servlet config

    ServletConfig props = getProps();

    Enumeration parms = props.getInitParameterNames();

    String key, name;

    for (Enumeration e=parms; e.hasMoreElements(); ) {

      key = (String)e.nextElement();

      String prefix = "webapp.servlet-mapping.";

      if (key.startsWith(prefix)) {

	name = key.substring(prefix.length());

	// "webapp.servlet-mapping.<pattern>" entries come first, and web.xml mappings are appended
	// after them.
	mappings.addElement(new Mapping(name, props.getInitParameter(key)));

      }

    }



    // mappings from WAR descriptor

    OrderedProperties servletMappings = WebAppUtil.getServletMappings(webProps);



    for (Enumeration e=servletMappings.keys(); e.hasMoreElements(); ) {

      key = (String)e.nextElement();

      mappings.addElement(new Mapping(key, servletMappings.getProperty(key)));

    }



    // Load the context path (this should probably be moved into the context itself)

    Mapping[] cmaps = ((JRunSE)getServletContext()).getServletMappings();

    String sn = getServletName();

    for (int cnt=0; cnt<cmaps.length; cnt++) {

      if (cmaps[cnt].target.equals(sn)) {

	contextPath = cmaps[cnt].prefix;

	// Context path and host attribute come from the parent context's mapping whose target is this
	// servlet's name. With several matches, the last one wins. Host "h1" gives "webapp.host.h1";
	// no host gives "webapp.host.".
	contextHostAttr = cmaps[cnt].host == null ?

	  HOST_PREFIX :

	  HOST_PREFIX + cmaps[cnt].host;



      }

    }



    return mappings;



  }

	/**
	 * Load a servlet manually if it's not preloaded. This exposes the errors
	 */
	public Servlet loadServlet(String name) throws ServletException {

	    // A servlet that already has a load time is rejected instead of being returned.
	    if (getTimeLoaded(name) != null) throw new ServletException(RB.getString(this, "JRunSE.ServletAlreadyLoaded", name));



	    Servlet svr = getServletReference(name);



	    if (svr == null) throw new ServletException(RB.getString(this, "JRunSE.ErrorLoadingServlet", name));



	    return svr;

	}

	/**
	 * Write an exception and message to the logger for this servlet
	 */
	public void log(Exception ex, String msg) {
		log(msg, ex);
	}

	/**
	 * Write a message to the logger for this servlet
	 */
	
	public void log(String msg){
		Logger logger = getLogger();
		if (logger.isInfoEnabled()) {
		  logger.logInfo(msg);

		}
	}
	/**
	 * Write an exception and message to the logger for this servlet
	 */
    public void log(String msg, Throwable throwable){

	    Logger logger = getLogger();

	    if (logger.isErrorEnabled()) {

	      logger.logError(msg, throwable);

	    }



	}

  /**

   * Ends request for all registered request listeners

   * @param req Request that ended

   */

  public void notifyEndRequest(HttpServletRequest req) {

    if (requestEventListeners == null) return;



    for (int cnt=0; cnt<requestEventListeners.size(); cnt++) {

      ((RequestEventListener)requestEventListeners.elementAt(cnt)).endRequest(req);

    }



  }

  /**

   * Start request for all registered request listeners

   * @param req Request that started

   */

  public void notifyStartRequest(HttpServletRequest req) {



    if (requestEventListeners == null) return;



    for (int cnt=0; cnt<requestEventListeners.size(); cnt++) {

      ((RequestEventListener)requestEventListeners.elementAt(cnt)).startRequest(req);

    }



  }

  /**

   * Load all servlets that are specified as startup in the web.xml

   * @exception ServletException could not load one or more servlets

   */

  protected void preloadServlets() throws ServletException {



    Vector names = WebAppUtil.getServletNames(webProps);

    if (names == null) return;



    String name;



    for (int cnt=0; cnt<names.size(); cnt++) {

      name = (String)names.elementAt(cnt);

      // stop at the first servlet without load-on-startup

      if( !webProps.containsKey("web-app.servlet." + name +

				".load-on-startup" ) ) {

      	// Servlets listed after the first one without load-on-startup are never preloaded, even if
      	// they declare it.
      	break;
      }

      // One servlet failing to preload, including with an Error, is logged, and the rest are still
      // tried.
      try {

		getServletReference(name);



      } catch (UnavailableException e) {

	// Servlet implementation is unavailable.



	if (getLogger().isErrorEnabled()) {

          getLogger().logError(RB.getString(this, "JRunSE.ErrorPreloadingServlet", name), e);

	}



      } catch (Throwable t) {



	if (getLogger().isErrorEnabled()) {

	  getLogger().logError(RB.getString(this, "JRunSE.ErrorPreloadingServlet", name), t);

	}



      }

    }



  }

  private void printException(Throwable t, PrintWriter pw) {
    if(t!=null) {
      // For a ServletException with a root cause, the wrapper's message is printed with the
      // cause's stack trace. SQLException chains are followed through getNextException.
      if (t instanceof ServletException) {
        Throwable t2 = ((ServletException)t).getRootCause();
        if (t2 != null) {
          // Print the wrapper's message, then the root cause's stack trace
          pw.println(t.getClass().getName()+ ": " +
                     t.getMessage());
          t = t2;
        }
      } else {
        pw.println(t.getMessage());
      }
      t.printStackTrace(pw);
      if (t instanceof SQLException) {
        SQLException t2 = ((SQLException)t).getNextException();
        if(t2!=null)  printException(t2,pw);
      }
    }
  }



  /**

   * Register a service under the given key. This is functionally the same as placing the service in

   * the context as an attribute named 'cydarex.jrun.service.key'

   * @param key of the service

   * @param obj Object to register

   */

  public void registerService(String key, Object obj) {



    setAttribute(SERVICE_PREFIX + key, obj);



  }

  /**

   * Reload a servlet. reloadServlet(&lt;name&gt;) will destroy and unload the given name

   * and create a completely new servlet of that name. This, of course, implies that a new class

   * will be created. One cannot be guaranteed a brand new class if a loading delegate of the

   * servlet loader does not change the names of the classes

   * @param name Servlet to load

   * @return The loaded servlet instance

   */

  public Servlet reloadServlet(String name) throws ServletException {



    return servletLoader.reloadServlet(name);



  }

  /**

   * Don't do anything if the attribute isn't there

   */

  public void removeAttribute(String key) {

	attributes.remove(key);



  }

  /**

   * Look up a name in the current context

   *

   * @param name name to lookup

   * @return Bound object or null

   */

  public Object resolveName(String name) {



	return _naming.resolveName(name);



  }

  /**

   * This is the single routine that processes all requests.

   *

   * This routine uses the current thread for processing.

   * <P>

   * This method also instantiates the

   * servlet if it wasn't loaded yet.

   *

   * @param servletChain Servlet chain

   * @param req Request to process

   * @param resp Response packet to hold initial response

   * @exception ServletException could not load servlet

	* @exception IOException thrown if the I/O breaks down

   */

  void runServlet (JRunChain servletChain, ForwardRequest req, JRunResponse resp)

      throws IOException, ServletException {



    notifyStartRequest(req);



	HttpServletRequest currentRequest = req;

    resp.setJRun(this);

	resp.setChain(servletChain);



    resp.resetContent();

    try {



      JRunChain chain = resp.getChain();

      String sub;

      // Each servlet in the chain is authenticated separately. Its output becomes the next
      // servlet's request via getChainedRequest, and the response is force-reset between steps.
      while ((sub = chain.nextServlet()) != null) {



	resp.setRequest(currentRequest);

	req.setServletName(sub);

        currentRequest.getRequestedSessionId();

        Servlet current = getServletReference(sub);



        boolean success = true;



	if (!req.isAuthenticating()) {

	  if (authenticator != null) {

	    success = authenticator.authenticate(req, resp);

	    // A request that is a security check is never passed to the servlet.
	    if (success && authenticator.isSecurityCheck(req)) success = false;

	    if (success) success = authenticator.checkConstraints(req, resp);

	  }



	} else {

	  req.setAuthenticating(false);

	}





        if (success) {

	  invoker.service(current, currentRequest, resp);

	  resp.close();

        }



        if (!chain.isEmpty()) {

	  currentRequest = resp.getChainedRequest(currentRequest);

	  resp.forceReset();

        }



      }



    } catch (ServletException e) {

      throw e;

    } catch (IOException e) {

      throw e;

    } catch (RuntimeException e) {

      throw e;

    } catch (Throwable t) {

      // Errors and other throwables are wrapped so callers see only ServletException, IOException
      // or RuntimeException.
      throw new ServletException(t.getMessage(), t);

    } finally {

      // End notification always runs, pairing with notifyStartRequest even when the chain fails.
      notifyEndRequest(req);

    }



  }

  /**

   * Special method to handle out side of scope servlet requests

   *

   * This method dispatches a request directly to the named servlet

   * (or servlet chain) instead of mapping the request URI.

   * @param servletName The servlet to load

   * @param req Incoming HTTP servlet request

   * @param resp HTTP Servlet response

   */

  public void service(String servletName, HttpServletRequest req, HttpServletResponse resp) {



    JRunResponse jrresp = JRunResponse.create(resp, this);



    RequestDispatcher dispatcher = getNamedDispatcher(servletName);

    if (dispatcher == null) {

      try {

	jrresp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, RB.getString(this, "Invoker.NoServlet", servletName));

      } catch (IOException e) {

	servletError(req, jrresp, req.getRequestURI(), e);

      }

    } else {



      ServletConnection conn = (ServletConnection)req;



      HttpServletRequest jrreq;



      // The request wrapper is created once per connection, then reset and reused on later
      // requests.
      if (conn.getRequestWrapper() instanceof JRunRequest) {

        jrreq = (JRunRequest) conn.getRequestWrapper();

        ((JRunRequest)jrreq).reset();

      }

      else {

        jrreq = new JRunRequest(req, getLogger());

        conn.setRequestWrapper(jrreq);

      }



      // Stuff query parms because QUERY_STRING interpretation needs it

      String query = jrreq.getQueryString();

      if (query != null) {

		// The query string is parsed into its own container and the request rewrapped as a
		// ForwardRequest, so the forward sees those parameters.
		MultiKeyContainer mkc = new MultiKeyContainer();

		mkc.addQueryString(query);

		jrreq = ForwardRequest.create(jrreq, this, jrreq.getRequestURI(), jrreq.getContextPath(), jrreq.getServletPath(), jrreq.getPathInfo(), query, mkc);

      }



      try {

        dispatcher.forward(jrreq, jrresp);

      } catch (IOException ex) {

        servletError(jrreq, jrresp, jrreq.getRequestURI(), ex);

      } catch (ServletException ex) {

        servletError(jrreq, jrresp, jrreq.getRequestURI(), ex);

      } catch (RuntimeException ex) {

        servletError(jrreq, jrresp, jrreq.getRequestURI(), ex);

      }



    }



  }

  /**

   * Invokes a servlet.

   *

   * Records the request time and assigns the request to the current worker thread

   * while the servlet runs

   */

	public void service(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {



		ServletConfig soc = servlet.getServletConfig();



		// Only our servlet config object supports the get/set methods

		if(soc instanceof JRunServletConfig) {

			((JRunServletConfig)soc).setReqTime(WorkerThread.currentTimeMillis());

		}



		Thread thread = Thread.currentThread();



		// See if we need to assign the servlet request to the thread.

		if (thread instanceof WorkerThread) {



			WorkerThread worker = (WorkerThread)thread;



			// The previous request is restored afterwards, so after a nested dispatch on the same
			// thread, getRequestFromThread sees the outer request again.
			ServletRequest oldRequest = (ServletRequest) worker.getServletRequest();



			worker.setServletRequest(request);

			try {

				servlet.service(request,response);

			} finally {

				worker.setServletRequest(oldRequest);

			}



		} else {

			servlet.service(request, response);

		}



	}

  

  /**

   * The real guts of the service.

   *

   * This routine reuses the request wrapper of the connection and if one does not already exist, it creates

   * one

   * @param jreq Incoming request

   * @param response Response to fill

   */

  public void service(HttpServletRequest jreq, HttpServletResponse response) {



    JRunResponse jrresp = JRunResponse.create(response, this);



    String query = jreq.getQueryString();

    // Strips the context path. For example, with context "/app", "/app/x" gives "/x", and "/app"
    // gives "", which is redirected to "/app/" with the query kept.
    String servletContextPath = jreq.getRequestURI().substring(contextPath.length());



    // Redirect to the root context path if we are not already going to it.

    if (!servletContextPath.startsWith("/")) {

      StringBuffer location = new StringBuffer(contextPath);

      location.append("/");

      if(query!=null) {

        location.append('?');

        location.append(query);

      }

	  String red = jrresp.encodeRedirectUrl(location.toString());



      // POST to the bare context URL is redirected too; this only adds a debug note.
      if (getLogger().isDebugEnabled() && "POST".equals(jreq.getMethod()) ) {

        String debugMsg = "Client sent POST request to context URL. " +

                          "Some clients will lose POST information when redirecting to another URL." +

						  "To avoid the redirect, the client should be POSTing to the URL: " + red;

        getLogger().logDebug(debugMsg);

      }

	  try {

        jrresp.sendRedirect(red);

	  } catch (IOException e) {

        servletError(jreq, jrresp, jreq.getRequestURI(), e);

	  }

      return;

    }



    ServletConnection conn = (ServletConnection)jreq;



    HttpServletRequest jrreq;



    if (conn.getRequestWrapper() instanceof JRunRequest) {

      jrreq = (JRunRequest) conn.getRequestWrapper();

      ((JRunRequest)jrreq).reset();

    }

    else {

      jrreq = new JRunRequest(jreq, getLogger());

      conn.setRequestWrapper(jrreq);

    }



    if(query!=null) {

      // The query is appended so the dispatcher path carries it.
      servletContextPath += '?' + query;

    }



    try {

      getRequestDispatcher(servletContextPath).forward(jrreq, jrresp);

    } catch (IOException ex) {

      servletError(jrreq, jrresp, jrreq.getRequestURI(), ex);

    } catch (ServletException ex) {

      servletError(jrreq, jrresp, jrreq.getRequestURI(), ex);

    } catch (RuntimeException ex) {

      servletError(jrreq, jrresp, jrreq.getRequestURI(), ex);

    }



  }

  /**

   * Formats an error into a web page and provides a few servlet details

   *

   * @param resp JRunResponse to hold initial response

   * @param uri URI to process

   * @param msg Error message

   */

  protected void servletError(JRunResponse resp, String uri, String msg) {
	// Always sends status 500 and never throws.
	servletError(null, resp, uri, msg, null,HttpServletResponse.SC_INTERNAL_SERVER_ERROR, false);
  }

  /**

   * Formats an error into a web page and provides a few servlet details

   *

   * @param resp JRunResponse to hold initial response

   * @param uri URI to process

   * @param msg Error message

   */

  protected void servletError(ServletRequest req, JRunResponse resp, String uri, String msg, Throwable t,int statusCode, boolean doThrow) {



	// uri and msg are HTML-escaped. The page reads "<PRE>\n<B>/x:</B>\n\nmsg\n</PRE>"; without
	// msg, the colon and message line are omitted.
	StringBuffer sb = new StringBuffer(300);



	sb.append("<PRE>\n<B>").append(escapeHtml(uri));

	if (msg != null) sb.append(':');

	sb.append("</B>\n\n");



	if (msg != null) sb.append(escapeHtml(msg)).append('\n');



	sb.append("</PRE>\n");



	try {



	/*

	 * If the response hasn't been commited yet,

	 * send sendError with a String

	 */

	  if (!resp.isCommitted()) {

		resp.sendError(statusCode,sb.toString(),t,resp instanceof IncludeResponse);

	  } else {

		try {

		  // Once the response is committed, the page is written directly. If the output stream is
		  // already in use, getWriter throws IllegalStateException and the stream is used instead.
		  PrintWriter writer = resp.getWriter();

		  writer.println("<h1>" + statusCode

				  + " Internal Server Error</h1>");

		  writer.println(sb.toString());

		} catch(IllegalStateException e) {

		  ServletOutputStream output = resp.getOutputStream();

		  output.println("<h1>" + statusCode

				  + " Internal Server Error</h1>");

		  output.println(sb.toString());

		}

	  }

	  //Close out the stream unless we are going to throw an exception

	  if (!doThrow) {

		resp.close();

	  }



	} catch (IOException e) {}



  }



  /**

   * Escapes HTML special characters; null stays null

   */

  private static String escapeHtml(String text) {

	if (text == null) return null;

	StringBuffer sb = new StringBuffer(text.length());

	for (int i = 0; i < text.length(); i++) {

	  char c = text.charAt(i);

	  switch (c) {

		case '<': sb.append("&lt;"); break;

		case '>': sb.append("&gt;"); break;

		case '&': sb.append("&amp;"); break;

		case '"': sb.append("&quot;"); break;

		default: sb.append(c);

	  }

	}

	return sb.toString();

  }



  protected void servletError(ServletRequest req, JRunResponse resp, String uri, Throwable t) {

	StringWriter writer = new StringWriter();

	PrintWriter pw = new PrintWriter(writer);

	printException(t,pw);



	int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

	// A JRunServletException supplies its own status code; everything else gives 500.
	if (t instanceof JRunServletException) {

	  statusCode = ((JRunServletException)t).getErrorCode();

	}



	servletError(req, resp, uri, writer.toString(), t,statusCode, false);



  }



  /**

   * Set an attribute in this context.

   *

   * Null values are ignored

   *

   * @param key Name of attribute

   * @param value Value of attribute

   */

  public void setAttribute(String key, Object value) {



	// Null values are ignored, so clearing an attribute needs removeAttribute.
	if (value != null) {

	  attributes.put(key, value);

	}



  }

  /**

   * no-op for JRunSE

   */

  public void setNextInvoker(ServletInvoker invoker) {}

/**

 * A bean-like setter of the server classloader

 */

public static void setServerClassLoader(ClassLoader scl) {

	serverClassLoader = scl;

}

  /**

   * Translate a URL path to real path

   */

  String translatePath(String origpath) {



    Enumeration patterns = getProps().getPathTransKeys();

    String pattern;

    String prefix;

    int idx;



    while (patterns.hasMoreElements()) {

      pattern = (String)patterns.nextElement();

      prefix = getProps().getPathTransValue(pattern);

      // Patterns match case-insensitively anywhere in the path, and the first match in enumeration
      // order wins. For example, pattern "/docs", prefix "D:\w" and path "/docs/a/b" give
      // "D:\w\a\b" on Windows.
      idx = origpath.toLowerCase().indexOf(pattern.toLowerCase());

      if (idx >= 0) {

		// Both slash kinds become the platform separator, in the prefix as well as the remainder.
		return (prefix + origpath.substring((idx + pattern.length()), origpath.length())).replace('\\',

	       		File.separatorChar).replace('/', File.separatorChar);

      }

    }



    //if not translated, just return the original path

    return origpath;



  }

  /**

   * Unbind target from name

   * Untargets any target bound to that name

   */

  public void unbindName(final String name) {

		_naming.unbindName(name);



	}



	

	public void unloadServlet(String name) throws ServletException {



		servletLoader.unloadServlet(name);



	}



}
