package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;
import cydarex.jrun.SessionManager;
import cydarex.jrun.security.AuthenticatedPrincipal;
import cydarex.jrun.security.AuthenticationInterface;
import cydarex.jrun.util.MultiKeyContainer;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *  A servlet request wrapper that supports changing of parameters, path info,
 *  and servlet path.
 */
public final class ForwardRequest extends RequestWrapper {
    private String context;
    private String uri;
    private String path;
    private String info;
    private String query;
    private MultiKeyContainer params;
    private JRunSE jrun;

    private boolean sessionIdFromCookie;
    private boolean sessionIdFromURL;
    private String sessionID;
    private boolean authenticating;
    private String servletName;
    private HttpServletRequest wrappedRequest;
    private boolean sessionUsed;

    /**
     * Callers go through create(). wrappedRequest keeps the request exactly as passed, even when
     * it is a ForwardRequest, and the parameter, session and user lookups below read through it.
     */
    private ForwardRequest(HttpServletRequest request, JRunSE service, String uri, String context, String path, String info, String query,
            MultiKeyContainer c) {
        super(request);
        wrappedRequest = request;
        init(service, uri, context, path, info, query, c);
        // When stacking on another ForwardRequest, this wrapper takes over that one's underlying
        // request and its authenticating flag.
        if (request instanceof ForwardRequest) {
            // Wrapping a ForwardRequest is a special case:
            // wrap the same underlying request as that ForwardRequest
            setRequest(((ForwardRequest) request).getRequest());

            // Keep the authenticating flag from the wrapped ForwardRequest
            setAuthenticating(((ForwardRequest) request).isAuthenticating());
        }
    }

    /**
     * Creates a new ForwardRequest using the URI, context path, servlet path,
     * path info and query string of the wrapped request.
     */
    static ForwardRequest create(HttpServletRequest r, JRunSE service) {
        return create(r, service, r.getRequestURI(), r.getContextPath(), r.getServletPath(), r.getPathInfo(), r.getQueryString(), null);
    }

    static ForwardRequest create(HttpServletRequest r, JRunSE service, MultiKeyContainer params) {
        return create(r, service, r.getRequestURI(), r.getContextPath(),  r.getServletPath(), r.getPathInfo(), r.getQueryString(), params);
    }

    /**
     * Will create a new specialized request wrapper based on the servlet
     * request and sets up its generic servlet members.  These request
     * wrappers are cached on the ServletConnection.
     * @param r  the HTTP servlet request to be wrapped.
     * @param service  the reference to the calling JRunSE object.
     * @param p  the multi-keyed container object holding the parameters for this request.
     * @return  the newly created HTTP request wrapper.
     */
    static ForwardRequest create(HttpServletRequest r, JRunSE service, String uri, String context, String path, String info, String query, MultiKeyContainer p) {
        // A ServletConnection caches at most one ForwardRequest. On reuse, init() resets every
        // per-request field, so nothing from an earlier dispatch leaks into this one.
        if (r instanceof ServletConnection) {
            // When its a servlet connection reuse the
            // existing ForwardRequest if it exists
            ServletConnection conn = (ServletConnection) r;
            HttpServletRequest wrapper = conn.getRequestWrapper();
            if (wrapper instanceof ForwardRequest) {
                // Reuse the existing wrapper object
                ForwardRequest ret = (ForwardRequest) wrapper;
                ret.setRequest(r);
                ret.init(service, uri, context, path, info, query, p);
                return ret;
            } else {
                // New one for insertion into the ServletConnection
                ForwardRequest ret = new ForwardRequest(r, service, uri, context, path, info, query, p);
                conn.setRequestWrapper(ret);
                return ret;
            }
        } else {
            // handle the case where the request is not a ServletConnection object
            return new ForwardRequest(r, service, uri, context, path, info, query, p);
        }
    }

    /**
     * Returns the context path for this request.
     * @return  String containing the context path.
     */
    public String getContextPath() {
        return context;
    }

    /**
     * Will return the value assigned to the specified parameter name.
     * @param name  the name to search for. (e.g. "username")
     * @return the string value assigned to that name.
     */
    public String getParameter(String name) {
        // The overriding params win. The wrapped request is asked only when params is null or has
        // no value for the name.
        String value = null;
        if (params != null)
            value = (String) params.get(name);
        if (value == null)
            value = wrappedRequest.getParameter(name);
        return value;
    }

    /**
     * Will return an enumeration of all parameter names (keys) for this request.
     * @return  an enumeration of the parameter names/keys for this request.
     */
    public Enumeration getParameterNames() {
        // A name found in both sources is listed once, with the params names first. Example:
        // params {a}, request {a, b} gives a, b.
        Enumeration parent = wrappedRequest.getParameterNames();
        if (params == null || params.size() == 0)
            // When no special params, use request enumeration
            return parent;
        else if (parent == null || !parent.hasMoreElements())
            // When request enumeration is null or empty
            // just use the keys for the params
            return params.keys();
        else {
            // builds a new enumeration from a vector
            // thn puts this vector enumeration together with
            // the key enumeration from our multi-key container
            // such that the updated params take precidence
            Vector v = new Vector();
            while (parent.hasMoreElements()) {
                String name = (String) parent.nextElement();
                if (!params.containsKey(name))
                    v.addElement(name);
            }
            return new SequenceEnumeration(params.keys(), v.elements());
        }
    }

    /**
     * Will return a string[] of the values for the specified parameter name.
     * @param name  the name to search for. (e.g. "username")
     * @return  returns a String[] of the value(s) assigned to that name.
     */
    public String[] getParameterValues(String name) {
        // Values are merged, not replaced. Example: params a=["x"], request a=["y","z"] gives
        // ["x","y","z"]. The request values are returned as they are when params has none.
        String[] pvs = null;
        if (params != null)
            pvs = params.getAll(name);
        if (pvs == null || pvs.length == 0)
            // When no matching params use ServletRequest
            return wrappedRequest.getParameterValues(name);
        else {
            String[] svs = wrappedRequest.getParameterValues(name);
            if (svs == null || svs.length == 0)
                // When no matching request parameters
                // just use the params from our multi-keyed container
                return pvs;
            else {
                // When both the request and the params
                // have values for this key then put them
                // together into a new array
                String[] all = new String[pvs.length + svs.length];

                // put params first so they take precidance
                int opos = 0;
                for (int i = 0; i < pvs.length; i++)
                    all[opos++] = pvs[i];

                // put the request parameter values on next
                for (int i = 0; i < svs.length; i++)
                    all[opos++] = svs[i];

                // return the newly build array
                return all;
            }
        }
    }

    /**
     * Will return the path information for this request.
     * @return  a String containing the path information.
     */
    public String getPathInfo() {
        return info;
    }

    /**
     * Returns the query string for this request.
     * @return  the query string for this request.
     */
    public String getQueryString() {
        return query;
    }

    /**
     * Will return the requested resource as a fully qualified path.
     * @param resource  the resource to be requested.
     * @return  The fully qualified request path.
     */
    public String getRealPath(String resource) {
        // Resolved by the service, not by the wrapped request.
        return jrun.getRealPath(resource);
    }

    /**
     * Built from getUserPrincipal(), so a principal stored in the session takes priority over the
     * container's remote user.
     */
    public String getRemoteUser() {
        String user = null;
        Principal principal = getUserPrincipal();
        if (principal != null)
            user = principal.getName();
        return user;
    }

    /**
     * Will create a request dispatcher. for the specified URL path.
     * @param path  the URL path to use to create the request dispatcher.
     * @return  the request dispatcher for the request path
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        // A path that does not start with '/' is taken relative to the directory of the current
        // servlet path. Example: servlet path "/app/x.jsp" and path "y.jsp" give "/app/y.jsp". A
        // servlet path without '/' leaves the path unchanged.
        RequestDispatcher rd = null;
        // A path starting with '/' is relative to the root of this request's context
        if (path.indexOf('/') != 0) {
            // Try to get the target servlet path from the include attribute
            // if it is available, since forward (or include) may be called
            // multiple times on one request.
            String targetServletPath = (String) getAttribute("javax.servlet.include.servlet_path");
            if (targetServletPath == null)
                // Otherwise, use it from the request
                targetServletPath = this.path;
            // Relative to the servlet (based on the current servlet path)
            path = targetServletPath.substring(0, targetServletPath.lastIndexOf('/') + 1).concat(path);
        }
        // ask jrun for the rd (jrun will find it or tell us it was not found)
        rd = jrun.getRequestDispatcher(path);
        return rd;
    }

    /**
     * Will return the name of the requested URI.
     * @return  the URI requested by this REQUEST object.
     */
    public String getRequestURI() {
        return uri;
    }

    /**
     * The result is cached once it is non-null, and init() clears it. A URL session id wins over a
     * cookie id, but both flags are set when both are present. The wrapped request is asked only
     * when the session manager yields nothing.
     */
    public String getRequestedSessionId() {
        if (sessionID == null) {
            SessionManager sm = jrun.getSessionManager();
            if (sm != null) {
                String uid = sm.getUrlSessionID(this);
                String cid = sm.getCookieSessionID(this);
                sessionIdFromURL = (uid != null);
                sessionIdFromCookie = (cid != null);
                sessionID = (uid != null) ? uid : cid;
            }
            if (sessionID == null)
                sessionID = wrappedRequest.getRequestedSessionId();
        }
        return sessionID;
    }

    /**
     * Returns the servlet name for the servlet processing this request
     * @return  a string containing the servlet name.
     */
    public String getServletName() {
        return servletName;
    }

    /**
     * Will return the path to the current servlet.
     * @return  a string containing the URI to the current servlet.
     */
    public String getServletPath() {
        return path;
    }

    /**
     * Returns null whenever the service has no session manager, even when create is true. After
     * creation, sessionID holds the new session's id. sessionUsed records that a session was
     * handed out.
     */
    public HttpSession getSession(boolean create) {
        HttpSession session = null;
        SessionManager sm = jrun.getSessionManager();
        if (sm != null) {
            if (isRequestedSessionIdValid())
                sessionID = getRequestedSessionId();
            if (sessionID != null)
                session = sm.findSession(sessionID);
            // If no existing session is found and the create 
            // flag is true then create a new session.
            if (create && session == null) {
                session = sm.createSession(sessionID);
                sessionID = session.getId();
            }
        }
        if (session != null)
            sessionUsed = true;
        return session;
    }

    /**
     * Never creates a session. A principal stored in the session comes first. Otherwise the
     * container's remote user name is wrapped in an AuthenticatedPrincipal.
     */
    public Principal getUserPrincipal() {
        Principal obj = null;
        HttpSession session = getSession(false);
        if (session != null)
            obj = (Principal) session.getAttribute(ResourceAuthenticator.AUTH_USER);
        if (obj == null) {
            String user = wrappedRequest.getRemoteUser();
            if (user != null)
                obj = new AuthenticatedPrincipal(user);
        }
        return obj;
    }

    /**
     * Will initialize the variables of this request wrapper. The request
     * parameters are used to initialize these variables.
     */
    private void init(JRunSE service, String uri, String context, String path, String info, String query, MultiKeyContainer p) {
        this.uri = uri;
        this.context = context;
        this.path = path;
        this.info = info;
        this.params = p;
        this.jrun = service;
        this.query = query;

        this.sessionIdFromCookie = false;
        this.sessionIdFromURL = false;
        this.sessionID = null;
        this.servletName = null;
        this.sessionUsed = false;
        HttpServletRequest r = getRequest();
        if (r != null && r instanceof ForwardRequest)
            // Carry over authenticating from current request if any
            setAuthenticating(((ForwardRequest) r).isAuthenticating());
        else
            setAuthenticating(false);
    }

    protected boolean isAuthenticating() {
        return authenticating;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL() {
        return sessionIdFromURL;
    }

    /**
     * Deprecated Servlet API spelling. It returns the same flag as isRequestedSessionIdFromURL.
     */
    public boolean isRequestedSessionIdFromUrl() {
        return sessionIdFromURL;
    }

    /**
     * True only when an id was requested and the session manager currently holds a session with
     * that id.
     */
    public boolean isRequestedSessionIdValid() {
        String sid = getRequestedSessionId();
        if (sid == null)
            return false;
        else {
            SessionManager sm = jrun.getSessionManager();
            if (sm == null || sm.findSession(sessionID) == null)
                // Session id was not valid
                return false;
            else
                return true;
        }
    }

    /**
     * The role is first mapped through the role link of the current servlet name. The result is
     * false when there is no principal, no authenticator or no authentication service.
     */
    public boolean isUserInRole(String role) {
        boolean result = false;
        Principal user = getUserPrincipal();
        if (user != null) {
            ResourceAuthenticator at = null;
            if (jrun != null)
                at = jrun.getAuthenticator();
            if (at != null) {
                AuthenticationInterface ai = at.getAuthenticationService();
                String link = at.getRoleLink(role, getServletName());
                if (link != null)
                    role = link;
                if (ai != null)
                    result = ai.isPrincipalInRole(user, role);
            }
        }
        return result;
    }

    /**
     * Pushes the flag down the chain of wrapped ForwardRequests, so all of them report the same
     * value.
     */
    protected void setAuthenticating(boolean authenticating) {
        this.authenticating = authenticating;
        if (wrappedRequest != null && wrappedRequest instanceof ForwardRequest)
            ((ForwardRequest) wrappedRequest).setAuthenticating(authenticating);
    }

    /**
     * Will update the path info that will be returned by this request wrapper.
     * @param path  the new path information to be set.
     */
    void setPathInfo(String path) {
        this.info = path;
    }

    public void setServletName(String name) {
        servletName = name;
    }

    /**
     * Will update the servlet path that will be returned by this request wrapper.
     * @param path  the new servlet path information to be set.
     */
    void setServletPath(String path) {
        this.path = path;
    }

    /**
     * True once getSession has returned a session since the last init().
     */
    public boolean wasSessionUsed() {
        return sessionUsed;
    }
}
