package cydarex.jrun;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ServletService is the base class for services that are
 * also servlets.
 */
 public abstract class ServletService 
 extends GenericService implements ServletConfig, Servlet {

	/** The servlet's ServletConfig object */
	protected ServletConfig servletConfig;
	
	/** The servlet's logger */
	private Logger logger;

	/** The attribute name prefix used for services */
	public static final String SERVICE_PREFIX =
		"cydarex.jrun.service.";

  /**
   * Retrieves a boolean value for a given parameter
   * @param key The name of the configuration parameter
   * @param def The default value for the parameter
   */
  public boolean getBooleanParameter(String key, boolean def) {
  	// getInitParameter reads servletConfig, so this needs init(ServletConfig) to have run first.
  	String param = getInitParameter(key);
   	if (param == null) {
   	 	// The logger is used only on the missing or invalid paths, and it is null before
   	 	// init(ServiceContext) has set it.
   	 	if (getLogger().isDebugEnabled()) {
   	 		getLogger().logDebug(
					RB.getString(this, "Service.NoParameter",
				 		key, String.valueOf(def)));
   	 	}
   	 	return def;
    } else {
        try {
				// Boolean.valueOf gives true only for "true" in any letter case; every other text,
				// such as "yes", gives false.
				return Boolean.valueOf(param.trim());
        } catch (IllegalArgumentException e) {
          if (getLogger().isDebugEnabled()) {
              getLogger().logDebug(
						RB.getString(this, "Service.InvalidValue",
                  	key, String.valueOf(def)));
          }
        }
        return def;
    }
  }

	/**
	 * Returns the value of a servlet init parameter.  Service parameters
	 * can either be specified as:
	 *	-servlet init parameters
	 *	-servlet context parameters
	 */
	public String getInitParameter(String name) {
		// Servlet init parameters take precedence over context parameters with the same name.
		String value = servletConfig.getInitParameter(name);
		
		// look in the servlet context
		if (value == null)
			value = getServletContext().getInitParameter(name);
		
		return value;
	}

  /**
   * Retrieves an integer value for a given parameter
   * @param key The name of the configuration parameter
   * @param def The default value for the parameter
   */
  public int getIntegerParameter(String key, int def) {
  	String param = getInitParameter(key);
   	if (param == null) {
   	 	if (getLogger().isDebugEnabled()) {
   	 		getLogger().logDebug(
					RB.getString(this, "Service.NoParameter",
				 		key, String.valueOf(def)));
   	 	}
   	 	return def;
    } else {
        try {
				// " 8080 " becomes 8080 after trim. "80x" throws NumberFormatException, which the
				// catch below handles by returning def.
				return Integer.parseInt(param.trim());
        } catch (IllegalArgumentException e) {
          if (getLogger().isDebugEnabled()) {
              getLogger().logDebug(
						RB.getString(this, "Service.InvalidValue",
                  	key, String.valueOf(def)));
          }   
        }
        return def;         
    }
  }
  
	/**
	 * Returns the service's logger.
	 */
	public Logger getLogger() {
		// Null until init(ServiceContext) runs; after that the code never leaves it null.
		return logger;
	}

  /** 
   * Return the ServletConfig
   */
	public ServletConfig getServletConfig() {
  	return servletConfig;
	}
        
  /** 
   * Return the servlet context.
   */
	public ServletContext getServletContext() {
  	// Throws NullPointerException before init(ServletConfig) has set servletConfig.
  	return servletConfig.getServletContext();
	}
  
  /**
   * Return the servlet info.
   */
	public abstract String getServletInfo();
  
  /**
   * Return the servlet name.
   */
	public String getServletName() {
  	// The servlet name and the service name are the same value.
  	return getServiceName();
	}

  /**
   * Retrieves a String value for a given parameter
   * @param key The name of the configuration parameter
   * @param def The default value for the parameter
   */
  public String getStringParameter(String key, String def) {
  	String param = getInitParameter(key);
   	if (param == null) {
   	 	if (getLogger().isDebugEnabled()) {
   	 		getLogger().logDebug(
					RB.getString(this, "Service.NoParameter",
				 		key, def));
   	 	}
   	 	return def;
    }
	// An empty or blank value is returned as it is, not replaced by def.
	return param;
  }
  
	/**
	 * Initializes the servlet.	This method should be used to initialize
	 * logging, services and other components.
	 */
	public void init() throws Exception {
		// do nothing
	}

	/**
	 * Initializes the service within the context of a JRun server:
	 * sets up the logger and then calls init().
	 */
	public void init(ServiceContext ctx) throws Exception {
		// Runs before the lookups below, which rely on getServiceName and findService.
		super.init(ctx);
	
		// If the logger.name parameter is specified, use it
		String loggerName = getInitParameter("logger.name");
		
		// If not explicitly specified, use the service name instead
 		if (loggerName == null)
  		loggerName = getServiceName();
  		
  	// Try getting the logger
  	logger = LogManager.getLogger(loggerName);
  	
  	// If not in the service context, see if the jrun.Logger service exists.
  	if (logger == null) {
  		// Lookup order is LogManager by name, then the "jrun.Logger" service, then a
  		// DefaultLogger, so logger is non-null after this block.
  		logger = (Logger)findService("jrun.Logger");
  	}
  	
  	// If we still don't have a logger, make up a default one
  	if (logger == null) {
  		logger = new DefaultLogger();
  	}
		
		if (logger.isDebugEnabled()) {
			logger.logDebug("init parameters:");
			// These are the context's names only. Through ServletConfigAdapter, context-level
			// parameters that getInitParameter can still reach are not listed.
			Enumeration e = ctx.getInitParameterNames();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = ctx.getInitParameter(key);
				logger.logDebug(key + "=" + value);
			}
		}
		// Called last, so a subclass's init() sees the logger and parameters already set.
		init();
	}
	
  /**
   * Initializes the servlet by wrapping its config in a ServiceContext
   * and calling init(ServiceContext).
   */
	public void init(ServletConfig config) throws ServletException {
		// copy the servlet config
		this.servletConfig = config;
	
		try {
			// Passing this as the second config makes findService resolve names through this
			// class's getInitParameter, which includes the context fallback. servletConfig must be
			// assigned before this call.
			init(new ServletConfigAdapter(config, this));
		} catch (Exception e) {
			// Every failure from init, checked or not, is wrapped so it fits the Servlet.init
			// signature.
			throw new ServletException(e);
		}
  }
  
  /** 
   * Services the servlet request
   */
	public void service(ServletRequest req, ServletResponse res)
		throws IOException, ServletException {
		// A request or response that is not HTTP throws ClassCastException here.
		service((HttpServletRequest)req, (HttpServletResponse)res);
  }
  
  /** 
   * Services the servlet request
   */
	public void service(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException {
	}

	/**
	 * Sets the service's logger.
	 */
	public void setLogger(Logger aLogger) {
		logger = aLogger;
	}
}
