/*
 * Manages HTTP sessions for a servlet container. It creates sessions with random ids, finds them
 * by an id taken from a cookie or URL parameter, and drops them when they are invalidated. It can
 * also swap sessions out to a pluggable SessionStorage or keep them across shutdown. Sessions live
 * in the holders table keyed by id, each wrapped in a SessionHolder. When swapping is on, an
 * LRUTable tracks recency and the scheduled run() serializes the least recently used sessions out,
 * while in immediate-swap mode endRequest stores sessions after use and findSession reads them
 * back. init() must run before anything else because it builds holders, reads the cookie, timeout
 * and swap settings, requires a Scheduler and loads the storage class. Two metric counters, all
 * sessions and sessions in memory, are adjusted alongside every add, swap and removal.
 */
package cydarex.jrun.session;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.NameSpace;
import cydarex.jrun.RequestEventListener;
import cydarex.jrun.Scheduler;
import cydarex.jrun.Service;
import cydarex.jrun.ServletService;
import cydarex.jrun.SessionManager;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.servlet.ForwardRequest;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Serves as the session manager, as a name space that delegates to the holders table, as a task
 * the scheduler runs for swap passes, and as a request listener whose endRequest can push a
 * session to storage right after a request used it.
 */
public class JRunSessionService
    extends ServletService
    implements SessionManager, NameSpace, Runnable, RequestEventListener
{
        //
        // Instance fields
        //

    private HashtableNS holders;

    private boolean shutdown;

    /**
     * Set only when the "persistence" init parameter is exactly "true". When set, destroy saves
     * sessions to storage instead of unbinding them, and setClassLoader restores them.
     */
    private boolean persistence;

    /**
     * Maximum inactive interval given to each new session, in seconds: init multiplies the
     * configured minutes by 60.
     */
    private int invalidationTime;

    private Scheduler scheduler;

    private MetricsManager metrics;

    /**
     * Index of the metric counting every session known to this service, whether resident or
     * swapped out.
     */
    private int metricsSessionIndex;

    /**
     * Index of the metric counting only sessions currently held in memory; swapping a session out
     * lowers it while the total stays unchanged.
     */
    private int metricsSessionIMIndex;

    private boolean sessionUseCookies;

    private String sessionCookieName;

    private String sessionCookieDomain;

    private String sessionCookieComment;

    /**
     * Holds -1 when "cookie.maxage" is missing or not an integer; getCookie sets a max age only
     * when this is 0 or more.
     */
    private int sessionCookieMaxAge;

    private String sessionCookiePath;

    private boolean sessionCookieIsSecure;

    /**
     * Loader handed to SessionObjectInputStream so deserialized sessions can resolve web-app
     * classes. The first non-null assignment through setClassLoader triggers restoring saved
     * sessions.
     */
    private ClassLoader classLoader;

    public static final String SESSION_COUNT = "sessions";

    public static final String SESSION_IM_COUNT = "sessionsInMem";

    /**
     * Serves both as the storage key and as the attribute name of the pseudo-session that carries
     * the Vector of saved session ids.
     */
    public static final String SESSION_PERSIST_LIST_ID = "session-list";

    /**
     * Value of "persistence.classchange". setClassLoader acts on "reload" or "drop", compared
     * case-insensitively, and ignores any other value.
     */
    String classChange;

    boolean swapping;

    /**
     * Number of sessions run() leaves resident: default 1000, negative values are reset to 1000,
     * and 0 selects immediate swapping with no LRU table.
     */
    int maxResident;

    /**
     * Stays null unless swapping is on with a nonzero maxResident. Methods test it to decide
     * whether recency is tracked at all.
     */
    LRUTable lruTable = null;

    /**
     * Milliseconds between swap passes: the configured seconds times 1000, so the default 60 gives
     * 60000.
     */
    long swapInterval;

    /**
     * Created in init only when persistence or swapping is enabled. Every store, retrieve and
     * remove goes through it.
     */
    SessionStorage storageProvider;

    /**
     * True only when swapping is on and maxResident is 0. endRequest then stores each used
     * session, and a findSession miss falls back to reading storage.
     */
    boolean immediateSwap;

    // source of unpredictable session ids
    private static final SecureRandom idGenerator = new SecureRandom();

        //
        // Methods
        //

    protected void clearSessionMetrics()
    {
        // Subtracts each counter's current value from itself so both end at zero; for example 12
        // plus -12.
        if (metrics != null)
        {
            metrics.updateMetric(metricsSessionIndex,
                                 -metrics.getMetric(metricsSessionIndex));
            metrics.updateMetric(metricsSessionIMIndex,
                                 -metrics.getMetric(metricsSessionIMIndex));
        }
    }

    /**
     * The name-space methods all forward to holders, the same table that maps session ids to
     * SessionHolder objects.
     */
    public void bindName(String name, Object value)
    {
        holders.bindName(name, value);
    }

    public boolean containsName(String name)
    {
        return holders.containsName(name);
    }

    public HttpSession createSession(String jsessionId)
    {
        String id;

        // With no id supplied, builds one from a random non-negative long followed by the current
        // time in milliseconds. For example, random 4821 and clock 1000 give "48211000".
        if (jsessionId == null)
        {
            long r;

            synchronized(this)
            {
                // Masking with Long.MAX_VALUE clears the sign bit so the id never contains '-';
                // for example -1 becomes 9223372036854775807.
                r = idGenerator.nextLong() & Long.MAX_VALUE;
            }

            id = String.valueOf(r) + String.valueOf(System.currentTimeMillis());
        }
        else
        {
            // A caller-supplied id is used verbatim, with no lookup of an existing holder under
            // that id.
            id = jsessionId;
        }

        SessionHolder holder = new SessionHolder(this, id);
        JRunSession newSession = holder.getSession();
        newSession.setMaxInactiveInterval(invalidationTime);

        // Registers the id as most recently used. The slot number returned is stored on the holder
        // so later touch and remove calls can address it.
        if (lruTable != null)
            holder.setLRUID(lruTable.add(id));

        holders.put(id, holder);

        // A new session counts both as existing and as resident.
        if (metrics != null)
        {
            metrics.updateMetric(metricsSessionIndex, 1);
            metrics.updateMetric(metricsSessionIMIndex, 1);
        }

        return newSession;
    }

    public void destroy()
    {
        // With persistence, sessions are written to storage for the next start. Otherwise
        // unbindAll lets each session release its attributes.
        if (persistence)
            saveSessionState();
        else
            unbindAll();

        // The storage provider is destroyed only after saveSessionState, which needs it, has run.
        if (storageProvider != null)
        {
            storageProvider.destroy();
            storageProvider = null;
        }

        super.destroy();
    }

    public String encodeURL(String url, String id)
    {
        // Leaves the URL alone when there is no id or the cookie name already appears anywhere in
        // it. Otherwise it inserts name=id before any '#' fragment: with name "jrunsessionid" and
        // id 42, "a.jsp#top" becomes "a.jsp?jrunsessionid=42#top" and "a.jsp?x=1" becomes
        // "a.jsp?x=1&jrunsessionid=42".
        if ((id != null) && (url.indexOf(getSessionCookieName()) == -1))
        {
            int pos = url.indexOf('#');

            if (pos == -1)
                pos = url.length();
            else if (pos == 0) return url;

            if (url.indexOf('?') == -1)
                return url.substring(0, pos) + '?' + getSessionCookieName() +
                    '=' + id + url.substring(pos);

            return url.substring(0, pos) + '&' + getSessionCookieName() +
                '=' + id + url.substring(pos);
        }

        return url;
    }

    public void endRequest(HttpServletRequest request)
    {
        // Acts only in immediate-swap mode, and only for a ForwardRequest that reports the session
        // was used; any other request type counts as unused.
        if (immediateSwap)
        {
            boolean used = false;

            if (request instanceof ForwardRequest)
                used = (((ForwardRequest)request).wasSessionUsed());

            if (used)
            {
                HttpSession s = request.getSession(false);

                if (s != null)
                {
                    SessionHolder hold = (SessionHolder)
                        holders.get(s.getId());

                    // When the store succeeds, the holder gets state 2, the same state run() sets
                    // after a swap-out, and the in-memory count drops. The holder itself stays in
                    // holders.
                    if ((hold != null) && store(hold, true))
                    {
                        hold.setState(2);
                        if (metrics != null)
                            metrics.updateMetric(metricsSessionIMIndex, -1);
                    }
                }
            }
        }
    }

    public HttpSession findSession(String sessionId)
    {
        JRunSession session = null;
        // A resident holder always wins. On a miss in immediate-swap mode, restoreSession reads
        // the session from storage and registers it again, so later lookups find it in memory.
        SessionHolder hold = (SessionHolder)holders.get(sessionId);

        if (hold != null)
            session = hold.getSession();
        else if (immediateSwap)
            session = restoreSession(sessionId);

        return session;
    }

    public Cookie getCookie(String jsessionid)
    {
        Cookie sessionCookie = null;

        // Returns null when cookies are disabled, so callers must check before adding the cookie.
        if (sessionUseCookies)
        {
            sessionCookie = new Cookie(getSessionCookieName(), jsessionid);

            sessionCookie.setComment(getSessionCookieComment());

            String domain = getSessionCookieDomain();
            // The domain is applied only when it is non-empty; otherwise the cookie keeps the
            // default, which ties it to the host that sent it.
            if (domain != null && !"".equals(domain))
            {
                sessionCookie.setDomain(domain);
            }

            int maxAge = getSessionCookieMaxAge();
            if (maxAge >= 0)
            {
                sessionCookie.setMaxAge(maxAge);
            }

            // The path defaults to "/" in init, so the cookie covers the whole host unless
            // configured otherwise.
            sessionCookie.setPath(getSessionCookiePath());

            sessionCookie.setSecure(getSessionCookieSecure());
        }

        return sessionCookie;
    }

    public String getCookieSessionID(HttpServletRequest request)
    {
        String jsessionid = null;
        Cookie[] cookies = request.getCookies();

        if (cookies != null)
        {
            for(int c = 0; c < cookies.length; c++)
            {
                // The cookie name is compared case-insensitively, and the first matching cookie
                // wins.
                if (cookies[c].getName().equalsIgnoreCase(getSessionCookieName()))
                {
                    jsessionid = cookies[c].getValue();
                    break;
                }
            }
        }

        // Looking up a known id refreshes its last access time. An id with no session is still
        // returned to the caller.
        if (jsessionid != null)
        {
            JRunSession sess = (JRunSession)findSession(jsessionid);
            if (sess != null) sess.updateLastAccessTime();
        }

        return jsessionid;
    }

    public Enumeration getIds()
    {
        // Includes every key in holders, so holders whose sessions were swapped out but never
        // removed are listed too.
        return holders.keys();
    }

    public int getNameCount()
    {
        return holders.getNameCount();
    }

    public Enumeration getNames()
    {
        return holders.getNames();
    }

    protected Scheduler getScheduler()
    {
        return scheduler;
    }

    public String getServletInfo()
    {
        return RB.getString(this, "JRunSessionService.ServletInfo");
    }

    public HttpSession getSession(String sessionId)
    {
        return findSession(sessionId);
    }

    /**
    * Gets the explanatory comment to be associated with the session cookies.
    * @See #getCookie
    * @return the comment
    */
    private String getSessionCookieComment()
    {
        return sessionCookieComment;
    }

    /**
    * Gets the domain name to be associated with the session cookies.
    * @See #getCookie
    * @return the domain name
    */
    private String getSessionCookieDomain()
    {
        return sessionCookieDomain;
    }

    /**
    * Gets the maximum age for the session cookies.
    * @See #getCookie
    * @return the max age
    */
    private int getSessionCookieMaxAge()
    {
        return sessionCookieMaxAge;
    }

    /**
    * Gets the session cookie name.
    * @See #getCookie
    * @return the name
    */
    private String getSessionCookieName()
    {
        return sessionCookieName;
    }

    /**
    * Gets the path associated with the session cookies.
    * @See #getCookie
    * @return the path
    */
    private String getSessionCookiePath()
    {
        return sessionCookiePath;
    }

    /**
    * Gets whether the session cookies should be used in secure mode.
    * @See #getCookie
    * @return true or false
    */
    private boolean getSessionCookieSecure()
    {
        return sessionCookieIsSecure;
    }

    /**
    * Gets whether to use cookies for session tracking.
    * @return true or false
    */
    private boolean getSessionCookieUse()
    {
        // Cookies are on by default. Only a present value other than exactly "true" disables them,
        // so "TRUE" or "yes" turns them off.
        String s = getInitParameter("cookie.active");
        if ((s != null) && !"true".equals(s))
        {
            return false;
        }
        return true;
    }

    private String getSessionLogLevel()
    {
        String loglevel = getInitParameter("loglevel");

        // A missing "loglevel" parameter is treated as "off".
        if (loglevel == null)
            loglevel = "off";

        return loglevel;
    }

    private String getSessionPath()
    {
        return getInitParameter("sessionpath");
    }

    private boolean getSessionPersistence()
    {
        String value = getInitParameter("persistence");

        // Only the exact lowercase string "true" enables persistence.
        if ((value != null) && (value.equals("true")))
            return true;

        return false;
    }

    public String getUrlSessionID(HttpServletRequest request)
    {
        String jsessionid = null;

        String reqMethod = request.getMethod();
        String contentType =
            StringUtils.stripParamsFromHeader(request.getContentType());

        // The id is read from request parameters except for POST or PUT requests whose content
        // type, stripped of parameters, is present and is not form-urlencoded. For example,
        // "multipart/form-data; boundary=x" becomes multipart/form-data and the lookup is skipped,
        // returning null.
        if ((reqMethod.equalsIgnoreCase("POST") ||
            (reqMethod.equalsIgnoreCase("PUT")))
            && (contentType != null)
            && !("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)))
        {
        }
        else
        {
            jsessionid = request.getParameter(getSessionCookieName());
        }

        if (jsessionid != null)
        {
            JRunSession sess = (JRunSession)findSession(jsessionid);
            if (sess != null) sess.updateLastAccessTime();
        }

        return jsessionid;
    }

    /**
     * Initializes this service with the specified configuration parameters, then
     * loads its persistent storage service, if configured to do so.
     *
     * @exception ServletException If the configuration is not consistent or if a
     * required class cannot be loaded.
     */
    public void init()
        throws ServletException
    {
        // Copies every init parameter into props so the storage provider's settings can be picked
        // out by prefix further down.
        OrderedProperties props = new OrderedProperties();

        Enumeration e = getInitParameterNames();

        while (e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            props.put(name, getInitParameter(name));
        }

        persistence = getSessionPersistence();
        sessionUseCookies = getSessionCookieUse();
        // Disabling cookies only produces a log message here; getCookie checks the flag at request
        // time.
        if (!sessionUseCookies)
        {
            getLogger().logInfo(RB.getString(this,
                                             "JRunSessionService.SessionCookiesDisabled"));
        }

        sessionCookieName = getInitParameter("cookie.name");
        if (sessionCookieName == null)
        {
            sessionCookieName = "jrunsessionid";
        }

        sessionCookieDomain = getInitParameter("cookie.domain");

        sessionCookieComment = getInitParameter("cookie.comment");
        if (sessionCookieComment == null)
        {
            sessionCookieComment = RB.getString(this,
                                                "JRunSessionService.CookieComment");
        }

        // Integer.parseInt throws for both a missing and a malformed value, and either case falls
        // back to -1, meaning no explicit max age.
        try
        {
            sessionCookieMaxAge = Integer.parseInt(getInitParameter("cookie.maxage"));
        }
        catch(Exception ignore)
        {
            sessionCookieMaxAge = -1;
        }

        sessionCookiePath = getInitParameter("cookie.path");
        if (sessionCookiePath == null)
        {
            sessionCookiePath = "/";
        }

        sessionCookieIsSecure = PropertiesUtil.isTrue(getInitParameter("cookie.secure"));

        classChange = getInitParameter("persistence.classchange");

        swapping = PropertiesUtil.isTrue(getInitParameter("swapping"));
        if (swapping)
        {
            // Falls back to 1000 when "maxresident" is not given.
            maxResident = getIntegerParameter("maxresident", 1000);
            if (maxResident < 0) maxResident = 1000;

            if (maxResident != 0)
            {
                // The LRU table gets 10% headroom above maxResident, capped at 2048 slots. For
                // example, 1000 gives 1100, while 1900 gives 2090, which is cut to 2048.
                int lruSize = maxResident + maxResident / 10;

                if (lruSize > 2048)
                    lruSize = 2048;

                lruTable = new LRUTable(lruSize);
            }
            else
            {
                // A maxResident of 0 builds no LRU table and schedules no swap pass; instead
                // sessions are stored at the end of each request that used them.
                immediateSwap = true;
            }

            swapInterval = getIntegerParameter("swapinterval", 60);
            if (swapInterval < 0)
                swapInterval = 60;

            swapInterval *= 1000;
        }

        // The web-app session-timeout takes precedence, then "invalidationtime", then 30. The
        // value is in minutes and becomes seconds, so 30 gives 1800.
        invalidationTime =
            getIntegerParameter("web-app.session-config.session-timeout",
                                getIntegerParameter("invalidationtime", 30));

        invalidationTime *= 60;

        // holders is created here, so every method that uses it depends on init having run.
        holders = new HashtableNS();

        // The scheduler is mandatory even without swapping; init fails if it cannot be found.
        scheduler = (Scheduler) findService("jrun.Scheduler");

        if (scheduler == null)
        {
            throw new ServletException(RB.getString(this,
                "JRunSessionService.NoScheduler"));
        }

        metrics = (MetricsManager)GlobalNameSpace.getNameSpace().resolveName("/metrics");

        if (metrics != null)
        {
            metricsSessionIndex = metrics.createMetric(SESSION_COUNT);
            // Each new counter starts from the current size of the freshly created holders table.
            metrics.updateMetric(metricsSessionIndex, holders.size());
            metricsSessionIMIndex = metrics.createMetric(SESSION_IM_COUNT);
            metrics.updateMetric(metricsSessionIMIndex, holders.size());
        }

        // The first swap pass is scheduled only when an LRU table exists; run() reschedules itself
        // after that.
        if (lruTable != null)
            scheduler.schedule(this, System.currentTimeMillis() + swapInterval);

        // Storage is needed for either persistence or swapping. "persistence.service" names a
        // child key: a value of "file", for instance, selects the properties under
        // "persistence.file", whose "class" entry names the provider.
        if (persistence || swapping)
        {
            String svcpath = "persistence.service";
            String defaultPath = getInitParameter(svcpath);

            if (defaultPath == null)
                throw new ServletException(RB.getString(this,
                                                   "JRunSessionService.NoPersistenceService",
                                                   svcpath));

            OrderedProperties persistProps =
                PropertiesUtil.getChildren(props, "persistence." + defaultPath);

            String className = persistProps.getProperty("class");

            if (className == null)
                throw new ServletException(RB.getString(this,
                                           "JRunSessionService.NoPersistenceClass"));

            try
            {
                getLogger().logInfo(RB.getString(this,
                                                 "JRunSessionService.Loading",
                                                 defaultPath));

                // The provider is loaded with Class.forName and built through its no-argument
                // constructor. Any failure in loading, instantiating or initializing it is logged
                // and rethrown as a ServletException.
                Class clazz = Class.forName(className);

                storageProvider = (SessionStorage) clazz.newInstance();
                storageProvider.init(persistProps);

                // A provider that is also a Service is additionally initialized with this service.
                if (storageProvider instanceof Service)
                    ((Service)storageProvider).init(this);
            }
            catch(Exception anyExc)
            {
                getLogger().logError(anyExc.getMessage(), anyExc);
                throw new ServletException(anyExc);
            }
        }

        // Registration happens last, only after every earlier step has succeeded.
        registerService(this);
    }

    protected void invalidateSession(String sessionId)
    {
        // Decrements both counters. The LRU slot is read from the holder before the holder is
        // removed, because it cannot be found afterwards.
        if (metrics != null)
        {
            metrics.updateMetric(metricsSessionIndex, -1);
            metrics.updateMetric(metricsSessionIMIndex, -1);
        }

        if (lruTable != null)
        {
            SessionHolder hold = (SessionHolder)holders.get(sessionId);

            if (hold != null)
                lruTable.remove(hold.getLRUID());
        }

        holders.remove(sessionId);
    }

    protected void remove(String sessionId)
    {
        remove(sessionId, false);
    }

    protected void remove(String sessionId, boolean quiet)
    {
        try
        {
            // Requires a storage provider, which init creates only with persistence or swapping.
            // An IOException is logged unless quiet is set.
            storageProvider.remove(sessionId);
        }
        catch(IOException ioExc)
        {
            if (!quiet)
            {
                getLogger().logWarning(RB.getString(this,
                        "JRunSessionService.SessionRemovalIOException", sessionId) , ioExc);
            }
        }
    }

    public Object resolveName(String name)
    {
        return holders.resolveName(name);
    }

    protected JRunSession restoreSession(String sessionId)
    {
        // Passes a null holder, so retrieve neither assigns an LRU slot nor deletes the stored
        // copy; this method handles both.
        JRunSession session = retrieve(null, sessionId);

        if (session != null)
        {
            remove(sessionId, true);

            // Wraps the deserialized session in a new holder and points the session back at this
            // service and that holder.
            SessionHolder hold = new SessionHolder(this, session);
            session.setContext(this);
            session.setHolder(hold);

            if (lruTable != null)
                hold.setLRUID(lruTable.add(sessionId));

            holders.put(sessionId, hold);
            session.setMaxInactiveInterval(session.getMaxInactiveInterval());

            if (metrics != null)
            {
                metrics.updateMetric(metricsSessionIndex, 1);
                metrics.updateMetric(metricsSessionIMIndex, 1);
            }
        }

        // The quiet remove also runs when nothing was read, so a stored entry that failed to
        // deserialize is deleted too.
        remove(sessionId, true);
        return session;
    }

    public synchronized void restoreSessionState()
    {
        // Runs only with persistence. It reads the list pseudo-session quietly, deletes it from
        // storage at once, and returns early if there is no list.
        if (!persistence)
            return;

        JRunSession session = retrieve(null, SESSION_PERSIST_LIST_ID, true);
        remove(SESSION_PERSIST_LIST_ID, true);

        if (session == null)
            return;

        Vector sessionList =
            (Vector) session.getAttribute(SESSION_PERSIST_LIST_ID);

        if (sessionList == null)
            return;

        getLogger().logInfo(RB.getString(this,
                                         "JRunSessionService.RecoveringSessions",
                                         String.valueOf(sessionList.size())));

        // Each listed id goes through restoreSession, which deletes the stored copy; ids that
        // cannot be read simply yield null and are skipped.
        for (int i=0; i < sessionList.size(); i++)
        {
            String id = (String)sessionList.elementAt(i);
            restoreSession(id);
        }
    }

    protected JRunSession retrieve(SessionHolder hold, String sessionId)
    {
        return retrieve(hold, sessionId, false);
    }

    /**
     * Reads the stored stream and deserializes it with classLoader. When a holder is given, the
     * session gets an LRU slot and a fresh access time, and the stored copy is deleted after a
     * successful read.
     */
    protected JRunSession retrieve(SessionHolder hold, String sessionId, boolean quiet)
    {
        JRunSession session = null;
        InputStream input = null;

        try
        {
            input = storageProvider.retrieve(sessionId);
            session = (JRunSession) (new SessionObjectInputStream(input,
                                     classLoader).readObject());

            if (session != null)
            {
                session.setContext(this);
                session.setHolder(hold);

                if ((lruTable != null) && (hold != null))
                    hold.setLRUID(lruTable.add(sessionId));

                if (hold != null)
                {
                    hold.setLastAccessTime(System.currentTimeMillis());
                    session.setMaxInactiveInterval(session.getMaxInactiveInterval());
                }
            }
        }
        catch(Exception anyExc)
        {
            // Failures, including a missing entry, are logged only at debug level in
            // immediate-swap mode, where a findSession miss is routine; otherwise they are logged
            // as errors.
            if (!quiet)
            {
                if (immediateSwap)
                {
                    if (getLogger().isDebugEnabled())
                        getLogger().logDebug(RB.getString(this,
                                             "JRunSessionService.SessionReadIOException",
                                             sessionId), anyExc);
                }
                else
                {
                    getLogger().logError(RB.getString(this,
                                     "JRunSessionService.SessionReadIOException",
                                     sessionId), anyExc);
                }
            }
        }
        finally
        {
            // The stream is closed whether or not deserialization succeeded.
            if (input != null)
                try { input.close(); } catch(Exception ignored) { }
        }

        if ( (session != null) && (hold != null) )
            remove(sessionId);

        return session;
    }

    /**
     * Evicts least recently used sessions until no more than maxResident remain. With maxResident
     * 1000 and 1005 entries, five sessions are stored and their slots freed. Each eviction locks
     * holders, the same lock setMostRecentlyUsed takes.
     */
    public synchronized void run()
    {
        if (lruTable == null)
            return;

        while(lruTable.size() > maxResident)
        {
            synchronized(holders)
            {
                int id = lruTable.getLRU();
                String key = (String)lruTable.getKey(id);

                SessionHolder hold = (SessionHolder)holders.get(key);

                // Stores with keepInMemory set, so a failure only logs a warning and the session
                // stays resident; its slot is still removed from the LRU table either way.
                if (store(hold, true))
                {
                    hold.setState(2);
                    if (metrics != null)
                        metrics.updateMetric(metricsSessionIMIndex, -1);
                }

                lruTable.remove(id);

                // -1 marks a holder that is no longer tracked; setMostRecentlyUsed ignores that
                // value.
                if (hold != null)
                    hold.setLRUID(-1);
            }
        }

        // Reschedules the next pass after every run, so swapping continues for the life of the
        // service.
        scheduler.schedule(this, System.currentTimeMillis() + swapInterval);
    }

    public synchronized void saveSessionState()
    {
        // Does nothing without persistence or without a storage provider.
        if (!persistence || (storageProvider == null))
            return;

        Vector list = new Vector();
        Enumeration elements;

        // save all sessions to persistent storage

        for (elements = holders.keys(); elements.hasMoreElements(); )
        {
            String key = (String)elements.nextElement();
            SessionHolder hold = (SessionHolder)holders.get(key);

            boolean wasAdded = false;

            // Resident sessions are serialized now, while swapped ones are already in storage and
            // only need listing. Every holder, listed or not, is then set to state 4.
            if (hold.isInMemory())
            {
                wasAdded =
                        store(key, findSession(key), false);
            }
            else if (hold.isSwapped())
            {
                wasAdded = true;
            }

            if (wasAdded)
            {
                list.addElement(key);
            }

            hold.setState(4);
        }

        // save a list of sessions to persistent storage

        remove(SESSION_PERSIST_LIST_ID, true);

        // The list is written only when non-empty. Because the old list was deleted just before, a
        // save with no sessions leaves no list, and a later restore returns early.
        if (list.size() > 0)
        {
            JRunSession session =
                    new JRunSession(this, SESSION_PERSIST_LIST_ID, null);
            session.setAttribute(SESSION_PERSIST_LIST_ID, list);
            store(SESSION_PERSIST_LIST_ID, session, false);
            getLogger().logInfo(RB.getString(this,
                                             "JRunSessionService.SessionsPersisted",
                                             String.valueOf(list.size())));
        }

        // clear out registered sessions

        holders = new HashtableNS();

        // After a save, holders has been replaced, the LRU table is emptied and both counters are
        // zeroed, so the service holds no sessions.
        if (lruTable != null)
            lruTable.removeAll();

        clearSessionMetrics();
    }

    public void setClassLoader(ClassLoader cl)
    {
        // The first loader assignment restores saved sessions. Later changes act on classChange
        // only when persistence is on.
        ClassLoader oldLoader = classLoader;

        classLoader = cl;

        // Saved sessions come back once the web app's classes can be loaded.
        if (persistence && (oldLoader == null))
            restoreSessionState();

        if (!persistence || (oldLoader == null) || (classChange == null))
            return;

        // "reload" round-trips every session through storage so it is deserialized again under the
        // new loader.
        if (classChange.equalsIgnoreCase("reload"))
        {
            getLogger().logInfo(RB.getString(this,
                "JRunSessionService.ClassChange-ReloadingSessions"));

            saveSessionState();
            restoreSessionState();
        }
        else if (classChange.equalsIgnoreCase("drop"))
        {
            // "drop" unbinds every session, sets all holders to state 4, and discards them along
            // with their LRU entries and counts.
            getLogger().logInfo(RB.getString(this,
                "JRunSessionService.ClassChange-DroppingSessions"));

            unbindAll();

            for(Enumeration elements = holders.elements(); elements.hasMoreElements(); )
            {
                ((SessionHolder)elements.nextElement()).setState(4);
            }

            if (lruTable != null) lruTable.removeAll();
            holders = new HashtableNS();
            clearSessionMetrics();
        }
    }

    /**
     * Does nothing without an LRU table or for the untracked slot -1.
     */
    protected void setMostRecentlyUsed(int lruid)
    {
        if ((lruTable != null) && (lruid != -1))
        {
            synchronized(holders)
            {
                lruTable.touch(lruid);
            }
        }
    }

    /**
     * Nothing needs doing when a request starts; all per-request work happens in endRequest.
     */
    public void startRequest(HttpServletRequest request) { }

    protected boolean store(SessionHolder hold, boolean keepInMemory)
    {
        // A null holder returns false, so run() copes with an LRU key that has no holder.
        if (hold == null)
            return false;

        return store(hold.getSessionID(), hold.getSession(), keepInMemory);
    }

    protected boolean store(String sessionId, Object session, boolean keepInMemory)
    {
        boolean success = false;
        ObjectOutputStream objOut = null;
        ByteArrayInputStream byteIn = null;

        try
        {
            // Serializes the whole session into memory first, so the provider receives a byte
            // stream together with its exact length.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(session);

            byteIn =
                    new ByteArrayInputStream(byteOut.toByteArray());

            storageProvider.store(sessionId, byteIn, byteOut.size());
            success = true;
        }
        catch(NotSerializableException notExc)
        {
            // NotSerializableException is caught before its superclass IOException. keepInMemory
            // chooses between a "kept" warning and a "lost" error.
            if (keepInMemory)
            {
                getLogger().logWarning(RB.getString(this,
                    "JRunSessionService.SessionNotSerializable-Kept", sessionId));
            }
            else
            {
                getLogger().logError(RB.getString(this,
                    "JRunSessionService.SessionNotSerializable-Lost", sessionId));
            }
        }
        catch(IOException ioExc)
        {
            if (keepInMemory)
            {
                getLogger().logWarning(RB.getString(this,
                    "JRunSessionService.SessionIOException-Kept", sessionId), ioExc);
            }
            else
            {
                getLogger().logError(RB.getString(this,
                    "JRunSessionService.SessionIOException-Lost", sessionId), ioExc);
            }
        }
        finally
        {
            if (byteIn != null)
                try { byteIn.close(); } catch(Exception ignored) { }

            if (objOut != null)
                try { objOut.close(); } catch(Exception ignored) { }
        }

        // True only when the provider's store returned without throwing.
        return success;
    }

    protected void unbindAll()
    {
        // Each key is resolved through findSession, and that session releases its attributes
        // through its own unbindAll.
        for (Enumeration elements = holders.keys(); elements.hasMoreElements(); )
        {
            String key = (String)elements.nextElement();
            JRunSession session = (JRunSession)findSession(key);
            session.unbindAll();
        }
    }

    public void unbindName(String name)
    {
        holders.unbindName(name);
    }

    /**
     * Adds value, negative to decrease, to the in-memory counter only; the total session count is
     * left unchanged.
     */
    protected void updateInMemoryCount(int value)
    {
        if (metrics != null)
            metrics.updateMetric(metricsSessionIMIndex, value);
    }
}
