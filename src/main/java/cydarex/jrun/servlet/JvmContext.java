package cydarex.jrun.servlet;

import cydarex.jrun.Resource;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.ResourceContainerManager;
import cydarex.jrun.resource.VirtualResourceContainer;
import cydarex.jrun.util.RB;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the Context for a single JVM.
*/
public class JvmContext extends JRunSE {
  
  private static final String MAP_PREFIX = "webapp.mapping.";

  public void dispatch(String content, HttpServletRequest req,
		       HttpServletResponse rsp)
  {
    // Content dispatch always goes to whatever the host-less mappings give for "/", whatever host
    // the request named.
    JRunSE context = (JRunSE)getContext("/");
    if (context != null)
      context.service(content, req, rsp);
    else
      noApp(req, rsp, content);
  }

  /** Dispatches the request to the application mapped for its host, port and URI.
   */
  public void dispatch(HttpServletRequest req, HttpServletResponse rsp) {
    
    String filename = req.getRequestURI();
    String host = req.getHeader("HOST");
    int port = req.getServerPort();
    // The Host header may carry ":port", which getContext handles. The server name is used only
    // when the header is absent.
    if (host == null) host = req.getServerName();

    JRunSE context = (JRunSE)getContext(host, port, filename);
    if (context != null)
      context.service(req, rsp);
    else
      noApp(req, rsp, filename);
  }

  /**
   * Looks up the application context for the given URI using the
   * mappings that are not specific to a host.
   */
  public ServletContext getContext(String uri) {
    return getContext(null, -1, uri);
  }

  public ServletContext getContext(String host, int port, String uri) {

    // A null host uses the key HOST_PREFIX, which holds the mappings that are not specific to a
    // host.
    String key = host != null ? HOST_PREFIX + host : HOST_PREFIX;
    Mapping[] defaultMap = (Mapping[])getAttribute(key);
    
    // Lookup order for host "Example.com", port 8080: "webapp.host.Example.com", then
    // "webapp.host.example.com", then "webapp.host.example.com:8080", and finally the host-less
    // list. For "example.com:8080" the third try drops the port instead.
    if (defaultMap == null) {
      String lookupKey = key.toLowerCase();
      defaultMap = (Mapping[])getAttribute(lookupKey);
      if (defaultMap == null) {

        // look for default host mapping
        int idx = lookupKey.indexOf(':');
        if (idx == -1) {  // host without port
          if (port != -1)
            lookupKey += ":" + port;
          defaultMap = (Mapping[])getAttribute(lookupKey);
        }
        else {  // host with port number
          defaultMap = (Mapping[])getAttribute(lookupKey.substring(0,idx));
        }
          
        if (defaultMap == null) {
          defaultMap = (Mapping[])getAttribute(HOST_PREFIX);  // *
          if (defaultMap == null) {
            // Nothing is cached here, so every later request repeats the full lookup until some
            // mapping exists.
            return null;  // no apps!
          }
        }
      }
      // cache the result under the key as requested, unless it is the host-less list or the
      // key is not lower case: those keys come from any Host header a client sends
      if (key.equals(lookupKey) && defaultMap != getAttribute(HOST_PREFIX))
        setAttribute(key, defaultMap);
    }

    String appname = Mapping.findMatchingPrefix(defaultMap, uri);
    try {
      return (ServletContext)getServletReference(appname);
    }
    catch (ServletException se) {
      // Load failures are logged and reported as no context, so dispatch answers through noApp
      // instead of throwing.
      getLogger().logError(RB.getString(this, "JRunSE.AppInitError", appname), se);
      return null;
    }
    catch (ClassCastException cce) {
      getLogger().logError("Error initializing {0}", cce);
      return null;
    }
  }
  
  /**
   * Builds the full mapping list. For an application flagged use-webserver-root, each of its own
   * mappings is joined to the outer mapping. Targets that fail to load are dropped.
   */
  public Mapping[] getExpandedMappings() {

    Mapping[] rawmap = getServletMappings();
    Servlet ctx;
    Vector map = new Vector();
    
    for (int i = 0; i < rawmap.length; i++) {
      try {
        ctx = getServletReference(rawmap[i].target);
      }
      catch (ServletException se) {
        continue;
      }
      
      // applications using the webserver root are expanded into their own mappings
      if ((ctx instanceof JRunSE) &&
          "true".equalsIgnoreCase(((JRunSE)ctx).getProps().getInitParameter("use-webserver-root")))
      {
        Mapping[] target_rawmap = ((JRunSE)ctx).getServletMappings();
        for (int j = 0; j < target_rawmap.length; j++) {
          map.addElement(new Mapping(rawmap[i], target_rawmap[j]));
        }
      }
      else {
        map.addElement(rawmap[i]);
      }
    }

    Mapping[] ret = new Mapping[map.size()];
    map.copyInto(ret);
    // The sort is required: findMatchingPrefix takes the first match, so longer mappings must come
    // first.
    Mapping.sort(ret);

    if (getLogger().isDebugEnabled())
      for (int i = 0; i < ret.length; i++)
        getLogger().logDebug(ret[i].toString());
    return ret;
  }

  // ServletContext METHODS

  @Override
  public Enumeration getInitParameterNames() {
    // just pass request to config. service only reads config.
    return getProps().getInitParameterNames();
  }

  /**
   * This method initializes the Context for the JVM. It logs the
   * startup information and sets the default locale.
   */
  public void init() throws ServletException {

     // ALWAYS display the OS and VM info first
    getLogger().logInfo(RB.getString(this, "JRunSE.OSInfo"));
    getLogger().logInfo(RB.getString(this, "JRunSE.VMInfo"));
    getLogger().logInfo(RB.getString(this, "JRunSE.Starting",
                               getServerInfo(),
                               getServletName()));
    // The default locale is JVM-wide. It is set only when this context is not nested in another
    // JRunSE.
    if (!(getServletContext() instanceof JRunSE))
    {
      setLocale(getInitParameter("jrun.locale"));
    }

    super.init();
  }

  /**
   * Creates the resource manager for this JVM.
   */
  @Override
  protected JRunResourceManager initResourceManager() throws ServletException
  {    
    // get the root directory
    String rootdir = getStringParameter("jrun.server.rootdir", ".");

    // create resolver
    RequestRealPathResolver resolver = new RequestRealPathResolver(this);

    // create the virtual container for webserver
    VirtualResourceContainer vrc = new WebserverResourceContainer(resolver);

    // resolve the local properties file.
    Resource res = (Resource)GlobalNameSpace.getNameSpace().resolveName("/localfs/"+rootdir+"/local.properties");
    // The root directory must contain local.properties, or the JVM fails to initialize.
    if (res != null) {
      vrc.bindResource("local.properties", res);
    }
    else {
      throw new ServletException(RB.getString(this, "JRunSE.NoRootdir", rootdir));
    }
    
    // register this jvm in the global namespace.
    String jvmnsname = "/jvms/" + getServletName();
    // The JVM is bound under "/jvms/<servlet name>" before its resource manager exists. Its
    // resources live under that name plus "/resources".
    GlobalNameSpace.getNameSpace().bindName(jvmnsname, this);
    String jvmresname = jvmnsname + "/resources"; 
      
    // create the manager
    return new JRunResourceManager(jvmresname, new ResourceContainerManager(vrc));
  }
  
  /**
   * Preloads the configured services and fails when no license
   * service is present.
   */
  @Override
  protected void initServices() throws ServletException {
    // Services load first, so the license check sees everything that was configured.
    super.initServices();
  
    if (findService("jrun.License") == null) {
      throw new ServletException(RB.getString(this, "JRunSE.NoLicense"));
    }
  }

  /*
   * Loads the server properties from local.properties.
   */
  @Override
  protected JRunProperties loadConfig() {

    // get server props
    JRunProperties props = loadJRunProperties("/local.properties");

    // server specific services
    props.setProperty("services", props.getInitParameter("jrun.services"));

    String tmpdir = props.getInitParameter("webapp.tempdir");
    // Without webapp.tempdir, the temp directory falls back to "tmp" under jrun.server.rootdir.
    if (tmpdir == null)
      tmpdir = props.getInitParameter("jrun.server.rootdir") + File.separator + "/tmp";
    
    props.setProperty("tempdir", tmpdir);

   // Add servlet/server name, accessible by servlets.
    props.setProperty("jrun.server.name", getServletName());
    
    props.expandVariables();
    
    return props;
  }

  protected Vector loadMappings() throws ServletException {

    // Build our mappings.
    int aftprelen = MAP_PREFIX.length();
    Vector map = new Vector();

    // dispatcher mappings
    for (Enumeration e = getInitParameterNames(); e.hasMoreElements(); )
    {
      String key = (String)e.nextElement();
      if (key.startsWith(MAP_PREFIX))
      {
        String realkey = key.substring(aftprelen);
        Mapping m = new Mapping(realkey, getInitParameter(key));
        if (m.ext.length() > 0)
        {
          getLogger().logWarning(RB.getString(this, "JvmContext.ignoreWildCardMap", realkey));
        }
        else
        {
          // add to global list of mappings
          map.addElement(m);
          
          // add to host mappings
          String host_key = m.host == null ? HOST_PREFIX : HOST_PREFIX + m.host;
          Mapping[] host_map = (Mapping[])getAttribute(host_key);
          if (host_map != null) {  // add to existing list
            Mapping[] newmap = new Mapping[host_map.length + 1];
            System.arraycopy(host_map, 0, newmap, 0, host_map.length);
            newmap[host_map.length] = m;
            // The list is re-sorted after every append, so it stays longest first for
            // findMatchingPrefix.
            Mapping.sort(newmap);
            setAttribute(host_key, newmap);
          }
          else {  // new host mapping
            setAttribute(host_key, new Mapping[] {m});
          }
        }
      }
    }

    // host map 
    for (Enumeration e = getInitParameterNames(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if (key.startsWith(HOST_PREFIX)) {
        Mapping[] host_map = (Mapping[])getAttribute(key);
        if (host_map != null) {
          String aliases = getInitParameter(key);
          StringTokenizer st =  new StringTokenizer(aliases, ",");
          while (st.hasMoreTokens()) {
            String alias = st.nextToken();
            key = HOST_PREFIX + alias.trim();
            setAttribute(key, host_map);
          }
        }
      }
    }

    // Validate map: check that prefix is unique
    for (int i = 0; i < map.size(); i++)
    {
      Mapping orig = (Mapping)map.elementAt(i);
      for (int j = 0; j < map.size(); j++)
      {
        Mapping m = (Mapping)map.elementAt(j);
        if (orig.target.equals(m.target) && !orig.prefix.equals(m.prefix))
        {
          String origprefix = orig.prefix;
          String testprefix = m.prefix;
          if (orig.host != null)
            origprefix = "//" + orig.host + orig.prefix;
          if (m.host != null)
            testprefix = "//" + m.host + m.prefix;
              
          throw new ServletException(RB.getString(this, "JvmContext.differentPrefix",
                                                  orig.target, origprefix, testprefix));
        }
      }
    }
    
    return map;
  }

  /**
   * Empty on purpose: the JVM context preloads no servlets itself.
   */
  protected void preloadServlets() throws ServletException {
  }

  protected void noApp(HttpServletRequest req, HttpServletResponse rsp, String filename) {
    String msg = RB.getString(this, "JvmContext.NoApplication", filename);
    getLogger().logError(msg);
    JRunResponse jrunrsp = JRunResponse.create(rsp, this);
    try {
      // sendError can fail, for example when the response is already committed. That failure is
      // only logged at debug level.
      jrunrsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
    } catch (Exception e) {
      if (getLogger().isDebugEnabled())
        getLogger().logDebug(RB.getString(this, "JvmContext.NoAppEx"));
    }
  }

  // private

  private void setLocale(String loc) {
    
    if (loc != null)
    {
      String[] locargs = {"", "", ""};
      int locargcount = 0;
      // "en_US" becomes Locale("en", "US", ""). Parts after the third are ignored. A null value
      // keeps the current default, which is still logged.
      StringTokenizer tknzr = new StringTokenizer(loc, "_");
      while (tknzr.hasMoreElements() && locargcount < locargs.length)
        locargs[locargcount++] = (String)tknzr.nextElement();
    
      Locale.setDefault(new Locale(locargs[0], locargs[1], locargs[2]));
    }
    
    getLogger().logInfo(RB.getString(this, "JRunSE.Locale", Locale.getDefault()));
  }

}
