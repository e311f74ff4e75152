/*
 * Guards servlet requests by matching their URI and HTTP method against security constraints read
 * from web.xml properties, then authenticating the caller with BASIC or FORM login and checking
 * roles. init builds the constraint array and loads the pluggable authentication service, so it
 * must run before checkConstraints or authenticate. Both entry points call getResourceConstraints
 * to find matching constraints and getUser to obtain a Principal. getUser drives a per-session
 * state machine (new user, in progress, valid) kept in session attributes together with the
 * principal and the originally requested page, and isUserInRoles asks the service whether the
 * principal holds a required role.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.Logger;
import cydarex.jrun.Service;
import cydarex.jrun.ServletInvoker;
import cydarex.jrun.ServletService;
import cydarex.jrun.security.AuthenticationInterface;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Resource authorization servlet
public class ResourceAuthenticator extends ServletService
{
    /**
     * The servlet context, cast in init; used for logging, dispatchers, error pages and as the
     * realm name fallback.
     */
    protected JRunSE jrun;
	/**
	 * Null when no service parameter is configured or loading it failed; while null, getUser
	 * accepts no new credentials and isUserInRoles grants no role.
	 */
	protected AuthenticationInterface authenticationService;
	/**
	 * The web.xml auth-method, compared case-insensitively with AUTH_BASIC and AUTH_FORM; any
	 * other value makes getUser report an invalid type.
	 */
	protected String authenticationType;
	protected String authenticationRealm;
	/**
	 * Login and error pages are paths given to getRequestDispatcher during FORM login; a null
	 * login page produces the MissingLoginPage error.
	 */
	protected String authenticationLoginPage;
	protected String authenticationErrorPage;

    /**
     * Returns true when nothing needs protecting: no constraints, or none matching the URI and
     * method. On the login POST during a FORM login it runs getUser to process the credentials and
     * returns true whatever the outcome, because getUser has already written the redirect or error
     * page. Otherwise it returns true only when getUser yields a principal; roles are not checked
     * here.
     */
    protected boolean authenticate
        (ForwardRequest req, JRunResponse res) 
			throws ServletException, IOException {
		boolean result=true;
		if (constraints!=null) {
			Principal user=null;
			Vector allConstraints=null;
			int state=0;
			HttpSession session=null;
			// Tested before getUser runs, because getUser rewrites the session state this test
			// reads.
			boolean isFormValidation=isFormValidation(req);
			if (isFormValidation) {
				user=getUser(req,res);
			} else {
				result = false;  // false by default
				String uri = getRequestURI(req);
				String method = req.getMethod();
				allConstraints=getResourceConstraints(uri,req.getContextPath(),method);
				if ((allConstraints==null) || (allConstraints.size()==0)) 
					return true;
				user=getUser(req,res);
			}

			if ((user != null) && (!isFormValidation)) result=true;
		}
		return result;
    }
	
	/**
	 * Set by init only when at least one url-pattern-list key exists; while null, authenticate and
	 * checkConstraints allow every request.
	 */
	ResourceConstraint[] constraints;
	private ServletInvoker nextInvoker;

    /**
     * No matching constraint means allowed; otherwise the user must come from getUser and pass
     * isUserInRoles. A null user returns false without writing anything here, since getUser has
     * already sent the challenge, login page or error; a user lacking the roles is logged and gets
     * a 403 error page.
     */
    public boolean checkConstraints
        (ForwardRequest req, JRunResponse res) 
			throws ServletException,IOException {
		boolean result=true;
		if (constraints!=null) {
			Principal user=null;
			Vector allConstraints=null;
			// uri keeps the request's own URI for the log and error page, while resourceUri
			// prefers the included resource's URI for matching.
			String uri=req.getRequestURI();
			String resourceUri = getRequestURI(req);
			String method = req.getMethod();
			allConstraints=getResourceConstraints(resourceUri,req.getContextPath(),method);
			if ((allConstraints==null) || (allConstraints.size()==0)) 
				return true;
			user=getUser(req,res);
			if (user==null)
				result=false;
			else
				if (!isUserInRoles(user,allConstraints)) {
					getLogger().logInfo(RB.getString(this,
						"ResourceAuthenticator.Forbidden",user.getName(),uri));
					jrun.servletError(req,res,uri,null,null,HttpServletResponse.SC_FORBIDDEN,false);
					result=false;
				}
		}
		return result;
    }
	
	/**
	 * Reads the description, url-pattern-list, http-method-list and auth-constraint.role-name-list
	 * properties under the given prefix; for name c1 the patterns come from c1.url-pattern-list.
	 * Methods are uppercased so they compare equal to the uppercased request method in
	 * getResourceConstraints.
	 */
	protected ResourceConstraint createResourceConstraint(String name, OrderedProperties props) {
		ResourceConstraint c=new ResourceConstraint();
		c.name=name;
		c.desc=props.getProperty(name.concat(".description"));
		c.patterns=listToArray(props.getProperty(name.concat(".url-pattern-list")));
		String val = props.getProperty(name.concat(".http-method-list"));
		if (val!=null) 
			val=val.toUpperCase();
		c.methods=listToArray(val);
		c.roles=listToArray(props.getProperty(name.concat(".auth-constraint.role-name-list")));
		return c;
	}

	public void destroy() {
		if (authenticationService!=null)
			authenticationService.destroy();
    }

	public AuthenticationInterface getAuthenticationService() {
		return(authenticationService);
	}

    public Logger getLogger() {
        return jrun.getLogger();
    }

    public RequestDispatcher getRequestDispatcher (String path) {
		return jrun.getRequestDispatcher (path);
	}

    // Prefers the URI of an included resource over the request URI
    private String getRequestURI(ForwardRequest req) { 
		String uri = (String) req.getAttribute(
			"javax.servlet.include.request_uri"); 
		if (uri==null) uri = req.getRequestURI(); 
		return uri;
	}
	
	protected Vector getResourceConstraints(String uri,String contextPath,String method) {		
		boolean found=false;
		Vector allUserRoles = null;
		if ((contextPath!=null) && (contextPath.length()>0) && uri.startsWith(contextPath))
			uri=uri.substring(contextPath.length());
		for (int c=0; c<constraints.length; c++) {
			found=false;
			if (constraints[c].patterns!=null) {
				for (int p=0; p<constraints[c].patterns.length; p++) {
					if (match(uri,constraints[c].patterns[p])) {
						found=true;
						break;
					}
				}
				if (found) {
					found=false;
					if ((constraints[c].methods!=null) && (method!=null)) {
						method=method.toUpperCase();
						for (int m=0; m<constraints[c].methods.length; m++) {
							if (method.equals(constraints[c].methods[m])) {
								found=true;
								break;
							}
						}
					} else {
						found=true;
					}
					if (found) {
						if (allUserRoles==null) allUserRoles = new Vector();
						allUserRoles.addElement(constraints[c]);
					}
				}
			}
		}
		return(allUserRoles);
    }

    public String getRoleLink(String role,String uri) {
		return (String) null;
	}
    
	public String getServletInfo() {
        return RB.getString(this,"ResourceAuthenticator.ServletInfo");
    }

	/**
	 * Returns the session's stored principal once the state is valid, otherwise advances the login
	 * state machine and returns whatever principal this call established, or null. For BASIC, an
	 * in-progress state passes the Authorization header to the service; on failure, or for a new
	 * user, the response is reset, given a 401 status, a WWW-Authenticate challenge and an error
	 * page, then closed, and the state becomes in progress.
	 */
	protected Principal getUser(ForwardRequest req,JRunResponse res) 
		throws ServletException,IOException {
		String uri=req.getRequestURI();
		getRequestURI(req); 
		HttpSession session=null;
		Principal user=null;
		String desiredPage=null;
		int state=AUTH_STATE_NEW_USER;
		// getSession(false) so that reading state creates no session; one is created only when a
		// challenge or login page is sent.
		session=req.getSession(false);
		if (session!=null) {
			Integer i = (Integer) session.getAttribute(AUTH_STATE);
			if (i!=null) state=i.intValue();
			// A valid session short-circuits: the stored principal is returned without contacting
			// the service.
			if (state==AUTH_STATE_VALID)
				return(Principal) session.getAttribute(AUTH_USER);
			desiredPage=(String) session.getAttribute(AUTH_REQUESTED);
		}
		if (AUTH_BASIC.equalsIgnoreCase(authenticationType)) {
			// Basic authentication
			if (state==AUTH_STATE_IN_PROGRESS) {
				if (authenticationService==null) {
					// Without a service the header cannot be checked, so the challenge is sent
					// again.
					state=AUTH_STATE_NEW_USER;
				} else {
					String credentials=req.getHeader("Authorization");
					user=authenticationService.authenticate(req,null,authenticationType,credentials);
					if (user==null) state=AUTH_STATE_NEW_USER; else state=AUTH_STATE_VALID;
				}
			}
			if (state==AUTH_STATE_NEW_USER) {
				res.forceReset();
				session=req.getSession();
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				res.setHeader("WWW-Authenticate","Basic Realm=\"" + authenticationRealm + "\"");
				jrun.servletError(req,res,uri,null,null,HttpServletResponse.SC_UNAUTHORIZED,true);
				res.close();
				// In progress means the next request is expected to carry credentials.
				state=AUTH_STATE_IN_PROGRESS;
			}
		} else if (AUTH_FORM.equalsIgnoreCase(authenticationType)) {
			// Form based authentication
			boolean forwarded=false;
			// For FORM, a POST to j_security_check during a login checks j_username and
			// j_password, forwarding to the error page on failure or redirecting to the saved page
			// on success. Any other request while in progress restarts the login for the saved
			// page, and a new user gets the login page included with the requested URI remembered.
			req.setAuthenticating(true);
			if (state==AUTH_STATE_IN_PROGRESS) {
				if (!isFormValidation(req)) {
					// The restarted login keeps the originally requested page as its target rather
					// than the current URI.
					state=AUTH_STATE_NEW_USER;
					uri=desiredPage;
				} else {
					String username=req.getParameter(AUTH_USERNAME);
					String password=req.getParameter(AUTH_PASSWORD);
					user=authenticationService==null ? null
						: authenticationService.authenticate(req,username,authenticationType,password);
					// On failed credentials the state stays in progress, so the next post of the
					// form is checked again.
					if (user==null) {
						RequestDispatcher rd=getRequestDispatcher(authenticationErrorPage);
						if (rd==null) {
							jrun.servletError(res,authenticationErrorPage,
								RB.getString(this,"ResourceAuthenticator.ErrorLoadingErrorPage",authenticationErrorPage));
						} else {
							res.forceReset();
							res.setContentType("text/html");
							rd.forward (req,res);
							res.close();
							forwarded=true;
						}
					} else {
						// Success redirects to the page saved when the login started and clears it
						// from the session.
						res.sendRedirect(desiredPage);
						state=AUTH_STATE_VALID;
						desiredPage=null;
					}
				}
			}
			if ((state==AUTH_STATE_NEW_USER) && (!forwarded)) {
				if (authenticationLoginPage==null) {
					jrun.servletError(res,uri,
						RB.getString(this,"ResourceAuthenticator.MissingLoginPage"));
				} else {
					// Remembered so a successful login can redirect back here.
					desiredPage=uri;
					RequestDispatcher rd=getRequestDispatcher(authenticationLoginPage);
					if (rd==null) {
						jrun.servletError(res,authenticationLoginPage,
							RB.getString(this,"ResourceAuthenticator.ErrorLoadingLoginPage",authenticationLoginPage));
					} else {
						res.forceReset();
						session=req.getSession();
						res.setContentType("text/html");
						rd.include (req,res);
						res.close();
						state=AUTH_STATE_IN_PROGRESS;
					}
				}
			}
		} else {
			// An unknown auth-method reports an error and returns before any session state is
			// written.
			jrun.servletError(res,uri,
				RB.getString(this,"ResourceAuthenticator.InvalidType",authenticationType));
			return (Principal) null;
		}
		// State, principal and saved page persist only when a session exists; without one, as when
		// the login page fails to load for a new user, the next request starts over as a new user.
		if (session!=null) {	
			session.setAttribute(AUTH_STATE,new Integer(state));
			if (user!=null)
				session.setAttribute(AUTH_USER,user);
			// Removing the attribute when null stops an old target outliving a completed login.
			if (desiredPage!=null)
				session.setAttribute(AUTH_REQUESTED,desiredPage);
			else
				session.removeAttribute(AUTH_REQUESTED);
		}
		return user;
    }

    /**
     * Copies the init parameters into properties; when a service parameter is present, it
     * instantiates the class named by the class property among PropertiesUtil.getChildren of that
     * name and initialises it with those children. It then reads login-config and
     * security-constraint entries from the web.xml properties stored in the context as
     * jrun.webprops. Without a service parameter none of this happens, constraints stay null and
     * every request is allowed.
     */
    public void init() {
        jrun=(JRunSE) getServletContext();

		// The web.xml constraints
		OrderedProperties webXmlProps = 
			(OrderedProperties) jrun.getAttribute("jrun.webprops");

		// The ResourceAuthenticator initial parameters
		OrderedProperties props = new OrderedProperties();
		Enumeration params=getInitParameterNames();
		while (params.hasMoreElements()) {
			String name=(String)params.nextElement();
			props.put(name,getInitParameter(name));
		}

		String serviceName = props.getProperty("service");
        if (serviceName != null) {
            OrderedProperties serviceProps = 
				PropertiesUtil.getChildren(props, serviceName);
	        String className = serviceProps.getProperty("class");
			try {
                getLogger().logInfo
                    (RB.getString(this,"ResourceAuthenticator.Loading",serviceName));
				Class serviceClass = Class.forName(className);
				authenticationService=
					(AuthenticationInterface)serviceClass.newInstance();
				authenticationService.init(serviceProps);
				if (authenticationService instanceof Service)
					((Service)authenticationService).init(this);
			}
			catch (Exception ex) {
				getLogger().logError(ex.getMessage(),ex);
				authenticationService=null;
			}

			// The resource constraints 
			authenticationType=webXmlProps.getProperty("web-app.login-config.auth-method");
			// Without an auth-method no constraints are built.
			if (authenticationType!=null) {
				authenticationRealm=webXmlProps.getProperty("web-app.login-config.realm-name");
				if (authenticationRealm==null) 
					authenticationRealm=jrun.getServiceName();
				authenticationLoginPage=webXmlProps.getProperty("web-app.login-config.form-login-page");
				authenticationErrorPage=webXmlProps.getProperty("web-app.login-config.form-error-page");

				OrderedProperties cons = PropertiesUtil.getChildren(webXmlProps,"web-app.security-constraint");
				Vector allConstraints=new Vector();
				Enumeration keys=cons.propertyNames();
				String str=".url-pattern-list";
				String key;
				// Each key ending in .url-pattern-list marks one constraint, and its prefix is the
				// name createResourceConstraint reads the other properties under; key
				// c1.url-pattern-list yields name c1.
				while (keys.hasMoreElements()) {
					key=(String)keys.nextElement();
					if (key.endsWith(str))
						allConstraints.addElement(createResourceConstraint(
							key.substring(0,key.length()-str.length()),cons));
				}
				// No matching keys leaves constraints null rather than a zero-length array.
				if (allConstraints.size()>0) {
					constraints=new ResourceConstraint[allConstraints.size()];
					for (int i=0; i<allConstraints.size(); i++)
						constraints[i]=(ResourceConstraint)allConstraints.elementAt(i);
				}
			}
			registerService(this);
        }
    }
	
	/**
	 * True only for FORM authentication when the session records a login in progress and the
	 * request is the POST to j_security_check; with no session the state counts as new user.
	 */
	protected boolean isFormValidation(ForwardRequest req) {
		boolean result=false;
		if (AUTH_FORM.equalsIgnoreCase(authenticationType)) {
			HttpSession session=null;
			int state=AUTH_STATE_NEW_USER;
			session=req.getSession(false);
			if (session!=null) {
				Integer i = (Integer) session.getAttribute(AUTH_STATE);
				if (i!=null) state=i.intValue();
			}
			if (state==AUTH_STATE_IN_PROGRESS)
				result=isSecurityCheck(req);
		}
		return result;
	}
	
	/**
	 * Only the last path segment is compared, so both /app/j_security_check and
	 * /a/b/j_security_check qualify; the method test ignores case.
	 */
	public boolean isSecurityCheck(ForwardRequest req) {
		if (!req.getMethod().equalsIgnoreCase("post")) 
			return false;
		String str=req.getRequestURI();
		int lastSlashIndex=str.lastIndexOf("/");

		if (lastSlashIndex>=0) {
			str=str.substring(lastSlashIndex+1);
		}
		
		return str.equals(AUTH_PAGE);
	}
	
	protected boolean isUserInRoles(Principal user,Vector constraints) {
		boolean found, result=false;
		int effectiveSize=0;
		int longestPattern=0;
		for (int c=0; c<constraints.size(); c++) {
			ResourceConstraint constraint=(ResourceConstraint)constraints.elementAt(c);
			if (constraint.roles!=null) {
				found=false;
				for (int p=0; p<constraint.patterns.length; p++) {
					if (constraint.patterns[p]!=null) {
						if (constraint.patterns[p].length()>longestPattern) {
							longestPattern=constraint.patterns[p].length(); 
							found=true;
							result=false;
						}
					}
				}
				if (found) {
					for (int r=0; r<constraint.roles.length; r++) {
						if (authenticationService!=null && authenticationService.isPrincipalInRole(user,constraint.roles[r])) {
							result=true;
							break;
						}
					}
					effectiveSize++;
				}
			}
		}
		return result;
	}
	
	/**
	 * StringTokenizer drops empty items and keeps surrounding spaces, so "GET,,POST" gives GET and
	 * POST while "GET, POST" gives GET and " POST". Null gives null, which means any method for a
	 * method list.
	 */
	protected String[] listToArray(String str) {
		if (str==null) 
			return(String[])null;
		else {
			Vector all=new Vector();
			StringTokenizer toks = new StringTokenizer(str,",");
			while (toks.hasMoreElements())
				all.addElement(toks.nextElement());
			String[] result=new String[all.size()];
			for (int i=0; i<all.size(); i++)
				result[i]=(String)all.elementAt(i);
			return result;
		}
	}

	public boolean match(String uri,String pattern) {
		if ((uri==null) || (pattern==null)) 
			return false;

		uri=StringUtils.removeDuplicates(uri,'/');
		boolean result=false;

		int starIndex=pattern.indexOf("*");
		if (starIndex==-1)
			result=uri.equals(pattern);
		else {
			String patternBegin=pattern.substring(0,starIndex);
			String patternEnd=null;
			if (starIndex<pattern.length()-1)
				patternEnd=pattern.substring(starIndex+1);
			if (uri.startsWith(patternBegin)) {
				if (patternEnd==null)
					result=true;
				else if (uri.endsWith(patternEnd))
					result=true;
			}
		}
		return result;
	}
	
	/**
	 * Session attribute holding one of the three state values as an Integer; getUser sets in
	 * progress when a challenge or login page is sent and valid once credentials are accepted.
	 */
	public static final String AUTH_STATE = "cydarex.jrun.security.authenticationState";
	public static final int AUTH_STATE_NEW_USER = 0;
	public static final int AUTH_STATE_IN_PROGRESS = 1;
	public static final int AUTH_STATE_VALID = 2;
	
	public static final String AUTH_BASIC = "BASIC";
	public static final String AUTH_FORM = "FORM";
	public static final String AUTH_REQUESTED = "cydarex.jrun.security.requestedPage";
	public static final String AUTH_USER = "cydarex.jrun.security.principal";
	/**
	 * j_security_check, j_username and j_password are the form login action and field names of the
	 * Servlet specification.
	 */
	public static final String AUTH_PAGE = "j_security_check";
	public static final String AUTH_USERNAME = "j_username";
	public static final String AUTH_PASSWORD = "j_password";
}
