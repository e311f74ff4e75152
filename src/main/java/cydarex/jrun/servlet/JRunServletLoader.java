/*
 * Loads servlet classes from the web application's class path roots and from any .zip or .jar
 * files found directly inside them. It caches the classes it defines and the last-modified time of
 * each class file, and keeps one instance per servlet name in a name table. The constructor builds
 * servletPaths, publishes the path list as an attribute and as a bound "classpath" name, and may
 * set up a MethodTimer that rewrites class bytes as they load. loadServlet creates and initializes
 * an instance on first use through loadServletInstance, which uses a JSPClassLoader for jrun__
 * names and loadClass otherwise. isClassModified, unloadServlet and reloadServlet let callers swap
 * in a changed class.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.NameSpace;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.methodTimer.MethodTimer;
import cydarex.jrun.util.FlatHashtable;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

public class JRunServletLoader extends ClassLoader implements NameSpace {

    /**
     * Servlet class names starting with this prefix are defined by a new JSPClassLoader for each
     * instance rather than by this loader.
     */
    private final static String JSP_CLASSNAME_PREFIX = "jrun__";

    /**
     * Roots searched in order for classes: each configured entry, then the archives found in it.
     * Stays null when jrun is a JvmContext, which getResource, getResourceAsStream and loadClass
     * check for.
     */
    private String[]  servletPaths;
    /**
     * Servlet instances by name, which also act as a name space for bindName and resolveName;
     * createServletLoader hands this same table to the new loader.
     */
    private HashtableNS servlets;
    /**
     * Class name mapped to the Long last-modified time of its class file; getClassBytes records it
     * and isClassModified compares against it.
     */
    private Hashtable dates;
    /**
     * Classes this loader has defined, by name; loadClass and findLoadedOrSystemClass check it
     * first.
     */
    private Hashtable classes;
    private ServletConfig contextConfig;
    private JRunSE jrun;
    private MethodTimer methodTimer;
    /**
     * Initial instance count for SingleThreadModel servlets, from
     * webapp.singlethread.initpoolsize, default 1.
     */
    private int initpoolsize;
	private ClassLoader parent;
	private String[] classpath;

    public JRunServletLoader(JRunSE jrun, ClassLoader parent, String[] classpath) {
		super();		
		this.parent = parent;
		this.classpath = classpath;
        servlets = new HashtableNS();
        dates = new FlatHashtable();
        classes = new FlatHashtable();
        this.jrun = jrun;
        contextConfig = jrun.getProps();

        Vector cp = new Vector();
    
        // For a JvmContext no roots are scanned, and servletPaths, the attribute and the bound
        // classpath are all left unset.
        if (!(jrun instanceof JvmContext)) {

        for (int i = 0; i < classpath.length; i++) {
			if (jrun.getLogger().isDebugEnabled()) {
				jrun.getLogger().logDebug(RB.getString(this, "JRunServletLoader.AddingToClasspath", classpath[i]));
			}

			cp.addElement(classpath[i]);
        
			// Only entries that resolve to a ResourceContainer are scanned for archives; every
			// other entry contributes just itself.
			Resource pathRes = getPathResource(classpath[i]);
				
			if (pathRes == null || !(pathRes instanceof ResourceContainer))
				continue;

			// add any zip files in this directory to the classpath
			Enumeration files = ((ResourceContainer)pathRes).getResourceNames();

			while (files.hasMoreElements()) {
					
				String zipOrJar = (String) files.nextElement();
				String lczip = zipOrJar.toLowerCase();
				// The suffix test ignores case, so A.JAR counts; a root "classes" with "a.jar"
				// adds "classes/a.jar".
				if (!lczip.endsWith(".zip") && !lczip.endsWith(".jar"))
					continue;
				
				cp.addElement(classpath[i]+'/'+zipOrJar);
				if (jrun.getLogger().isDebugEnabled()) {
					jrun.getLogger().logDebug(RB.getString(this, "JRunServletLoader.AddingToClasspath", zipOrJar));
				}	
			}
		}

		StringBuffer buf = new StringBuffer();
		servletPaths = new String[cp.size()];
		for (int i = 0; i < servletPaths.length; i++) {
			servletPaths[i] = (String)cp.elementAt(i);
			// The attribute lists real paths, each followed by the separator, e.g.
			// "/x/classes:/x/classes/a.jar:" on Unix.
			buf.append(jrun.getRealPath(servletPaths[i]));
			buf.append(File.pathSeparator);
		}

		jrun.setAttribute(ServletLoader.SERVLET_CLASSPATH,
							buf.toString()); 
		// Unlike the attribute set just before, the bound classpath also appends the JVM's own
		// class path after the web application's entries.
		String defaultcp = System.getProperty("java.class.path");
		if (defaultcp != null) {
			buf.append(defaultcp);
		}

		jrun.bindName("classpath", buf.toString());
        }

		// A missing timing.enabled counts as true, so timing is on unless it is set to a value
		// PropertiesUtil.isTrue rejects.
		String timingStr = contextConfig.getInitParameter("timing.enabled");
		if (timingStr == null) {
			timingStr = "true";
		}

		if (PropertiesUtil.isTrue(timingStr)) {
			Properties timingProperties = new Properties();

			// Build up timing Properties
			for (Enumeration e = contextConfig.getInitParameterNames();
				e.hasMoreElements(); ) {
				String name = (String) e.nextElement();

				// Strips the prefix, so timing.enabled is passed to MethodTimer as enabled.
				if (name.startsWith("timing.")) {
					timingProperties.put(name.substring("timing.".length()),
							contextConfig.getInitParameter(name));
				}
			}

			try {
				methodTimer = new MethodTimer(timingProperties);
			}
			catch (IOException e) {
				jrun.getLogger().logError(e.getMessage(), e);
			}
		}

        this.initpoolsize = jrun.getIntegerParameter("webapp.singlethread.initpoolsize", 1);
    }

    protected void addServlet(String name, Servlet servlet) {
        servlets.put(name, servlet);
    }

    public void bindName(String name, Object val) {
        servlets.bindName(name, val);
    }

    public boolean containsName(String name) {
        return servlets.containsName(name);
    }

    /**
	 * Creates a servlet loader per request.
	 * Servlet Loader doesn't do any thing expect loading servlet.
	 */
    public JRunServletLoader createServletLoader() {
        // The new loader rebuilds its own roots, class cache and date table but shares servlets,
        // so its class definitions are separate while the instances stay common.
        JRunServletLoader sl = new JRunServletLoader(jrun, parent, classpath);
        sl.servlets = this.servlets;

        return sl;
    }

    public void destroyAll() {
        destroyAll(false);
    }

    /**
     * With unloadall false, only servlets whose class this loader defined are destroyed, so
     * classes defined by a JSPClassLoader or by the parent stay. Servlets jrun.isService reports
     * as services are never destroyed.
     */
    public void destroyAll(boolean unloadall) {
        Hashtable servletsHash = getServletsHash();

        for (Enumeration e = servletsHash.keys(); e.hasMoreElements(); ) {
            String  name = (String) e.nextElement();
            Servlet  obj = (Servlet) servletsHash.get(name);

            if ((unloadall || obj.getClass().getClassLoader() == this) &&
                    !(jrun != null && jrun.isService(obj))) {
                obj.destroy();
                servletsHash.remove(name);
            }
        }
    }

    /**
     * Used by JSPClassLoader before it defines anything itself. Returns a class this loader
     * already defined, else one from the system loader, else null rather than throwing.
     */
    Class findLoadedOrSystemClass(String name) {
        Class result = (Class)classes.get(name);

        if (result == null) {
            try {
                result = findSystemClass(name);
            }
            catch (ClassNotFoundException e) {
            }
        }

        return result;
    }

    /**
     * Maps a.b.C to /a/b/C.class and fetches it from the first root that has it. Records its
     * last-modified time in dates and returns the bytes after any instrumentation, or null when no
     * root has the file.
     */
    byte[] getClassBytes(String className) throws IOException {
        String path = "/" + className.replace('.','/') + ".class";

        InputStream is = null;
        URL cacheRes = null;
        int i = 0;

        while (cacheRes == null && i < servletPaths.length) {                
            String rootpath = servletPaths[i];

            cacheRes = jrun.getResource(rootpath + path);
            i++;
        }

        if (cacheRes == null)
            return null; // not found


        URLConnection connection = cacheRes.openConnection();

        byte[] bytes;

        try {
            int len = connection.getContentLength();

            // -1 means the length is unknown, so the stream is read in 255-byte chunks until it
            // ends.
            if (len == -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                is = connection.getInputStream();

                byte buf[] = new byte[255];
                len = is.read(buf);

                while (len != -1) {
                    baos.write(buf, 0, len);
                    len = is.read(buf);
                }

                bytes = baos.toByteArray();
            }
            else {
                bytes = new byte[len];
                is = connection.getInputStream();
                // readNBytes loops until len bytes arrive or the stream ends, unlike a single read
                // call.
                is.readNBytes(bytes, 0, len);
            }
        }
        finally {
            if (is != null) is.close();
        }

        // Stored under the class name exactly as passed in, which is the alias-resolved name when
        // called through loadServletInstance.
        Long date = new Long(connection.getLastModified());

        dates.put(className, date);

        return instrumentClassBytes(className, bytes);
    }

    /**
     * Returns an unconnected URLConnection for the class under one root, or null if the resource
     * is absent or cannot be opened.
     */
    private URLConnection getClassResource(String className, String rootpath) {
        URLConnection connection = null;
        
        try {
            URL cacheRes = jrun.getResource(rootpath + '/' +
                                            className.replace('.','/') +
                                            ".class");

            if (cacheRes == null)
                return null; // not found

            connection = cacheRes.openConnection();
        }
        catch (IOException e) {
        }
            
        return connection;
    }

    /** get the last time the servlet serviced a request **/
    protected Calendar getLastRequestTime(String name) {
        Servlet instance = (Servlet) servlets.get(name);

        if (instance == null) 
            return null;

        // Only a JRunServletConfig records request times; any other config type yields null.
        if (instance.getServletConfig() instanceof JRunServletConfig) {
            JRunServletConfig servletConfig = (JRunServletConfig) instance.getServletConfig();
            Date requestDate = new Date(servletConfig.getReqTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(requestDate);

            return cal;
        }
        else {
            return null;        
        }
    }

    public int getNameCount() {
        return servlets.getNameCount();
    }

    public Enumeration getNames() {
        return servlets.getNames();
    }

    /**
     * Resolves a path to its Resource through a connection that must be a JRunURLConnection.
     * Returns null when the URL is missing or connecting fails.
     */
    private Resource getPathResource(String path) { 
        URL cacheRes = jrun.getResource(path);

        if (cacheRes == null)
            return null;

        JRunURLConnection resConnection = null;
        try {
            resConnection = (JRunURLConnection) cacheRes.openConnection();
            resConnection.connect();
            return resConnection.getTargetResource();
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Asks the parent loader first, then each class path root in order; the first hit wins.
     */
    public URL  getResource(String name) {
        URL ret = parent.getResource(name);
        if (ret != null) {
            return ret;
        }

        for (int i = 0; servletPaths != null && i < servletPaths.length; i++) {
            String rootpath = servletPaths[i];

            if ((ret = jrun.getResource(rootpath + '/' + name)) != null)
                return ret;
        }

        return null;
    }

    /**
     * Uses the same order as getResource; the caller owns and must close the returned stream.
     */
    public InputStream getResourceAsStream(String name) {
        InputStream is = parent.getResourceAsStream(name);
        if (is != null) {
            return is;
        }

        for (int i = 0; servletPaths != null && i < servletPaths.length; i++) {
            String rootpath = servletPaths[i];

            if ((is = jrun.getResourceAsStream(rootpath + '/' + name)) != null)
                return is;
        }

        return null;
    }

    /**
     * Gives one entry per loaded instance, so a class shared by two servlet names appears twice.
     */
    protected Enumeration getServletClassNames() {
        Vector v = new Vector();

        for (Enumeration e = servlets.elements(); e.hasMoreElements(); ) {
            v.addElement(((Servlet) e.nextElement()).getClass().getName());
        }

        return v.elements();
    }

    public Enumeration getServlets() {
        return servlets.elements();
    }

    protected Hashtable getServletsHash() {
        return servlets;
    }

    // Return the time loaded ((JRunServletConfig) s.getServletConfig()).getLoadTime()
    protected Calendar getTimeLoaded(String name) {
        Servlet instance = (Servlet) servlets.get(name);

        if (instance == null) 
            return null;

        if (instance.getServletConfig() instanceof JRunServletConfig) {
            JRunServletConfig servletConfig = (JRunServletConfig) instance.getServletConfig();
            Date loadDate = new Date(servletConfig.getLoadTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(loadDate);

            return cal;
        }
        else {
            return null;
        }
    }

    /**
     * Instrumentation failures are logged and the original bytes returned, so a timing error never
     * stops a class from loading.
     */
    private byte[] instrumentClassBytes(String className, byte[] bytes) {

        // Instument class files if defined
        if (methodTimer != null) {
            try {
                bytes = methodTimer.modifyLoadedClass(className, bytes);
            }
            catch (Exception e) {
                LogManager.getLogger().logError(e.getMessage(), e);
            }
        }

        return bytes;
    }

    /**
     * Returns true when the class file's current time differs from the stored one, or when none
     * was stored (e.g. stored 1000, file now 2000 gives true). It returns false for an unchanged
     * file or a class found under no root. Only the first root holding the file is checked.
     */
    protected synchronized boolean isClassModified(String className) {

        URLConnection classres = null;
        // Resolves the alias to the class name that getClassBytes stored the time under.
        className = jrun.getNameFromAlias(className);
        Long date = (Long)dates.get(className);
        String name = className.replace('.','/');
        name += ".class";


        for (int i=0; i < servletPaths.length; i++) {        
            classres = getClassResource(className, servletPaths[i]);

            if (classres != null) {
                long lastModified = classres.getLastModified();
                if (date != null && lastModified == date.longValue()) return false;

                else return true;
            }
        }

        // this class is not part of a webapp jrun knows about
        return false;
    }

    /**
     * Reads the bytes through getClassBytes and defines the class from them. IO failures are
     * logged at debug level and give null.
     */
    private Class loadClass(String name, String rootpath) {
        Logger logger = jrun.getLogger();    
        byte[] b;

        try {
            b = getClassBytes(name);

            if (b == null) {
                return null;
            }

        }
        catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.logDebug("loadClass", e);
            }

            return null;
        }

        return defineClass(name, b, 0, b.length);
    }

    /**
     * Looks in this loader's defined classes first, then the parent, then the class path roots. If
     * nothing is found, it asks the parent again so that its ClassNotFoundException reaches the
     * caller with the class name appended.
     */
    protected synchronized Class  loadClass(String name, boolean resolve)
    throws ClassNotFoundException {
        try {
            Class clazz = (Class) classes.get(name);

            if (clazz != null) {
                if (resolve)
                    super.resolveClass(clazz);
                return clazz;
            }

            // Any exception from the parent, not only ClassNotFoundException, falls through to the
            // local roots.
            try {
                clazz = parent.loadClass(name);
                if ((clazz != null) && resolve) {
                    super.resolveClass(clazz);
                }
                return clazz;
            }catch (Exception ex) {
                //consume it!!
            }

            if ((servletPaths != null) && (servletPaths.length > 0))  {
                // The package check runs only with a security manager installed and a packaged
                // name; for a.b.C it checks a.b.
                SecurityManager securitymgr = System.getSecurityManager();

                if (securitymgr != null) {
                    int lastDotIndex = name.lastIndexOf('.');

                    if (lastDotIndex >= 0) {
                        securitymgr.checkPackageDefinition(name.substring(0, lastDotIndex));
                    }
                }

                if (jrun.getLogger().isDebugEnabled()) {
                    jrun.getLogger().logDebug("in loadCLass");
                }

                for (int i = 0; i < servletPaths.length; i++) {

                    String rootpath = servletPaths[i];

                    clazz = loadClass(name, rootpath);
                    if (clazz != null) {
                        break;
                    }
                }
            }

            if (clazz != null) {

                // The defined class must carry exactly the requested name before it enters the
                // cache; otherwise a ClassFormatError is thrown.
                if (!name.equals(clazz.getName()))
                    throw new ClassFormatError(RB.getString(this, "JRunServletLoader.CaseMismatch", clazz.getName(), name));

                // The class is cached before resolution, so a resolution failure only logs and the
                // class stays cached.
                classes.put(name, clazz);

                try {
                    if (resolve) super.resolveClass(clazz);
                }
                catch (Throwable t) {
                    jrun.getLogger().logError(RB.getString(this, "JRunServletLoader.ErrorResolving", t.getMessage()), t);
                }

                return clazz;

            } else {
                // Nothing local matched, so this call supplies the parent's result or its
                // ClassNotFoundException for the wrapper below.
                clazz = parent.loadClass(name);
                return clazz;
            }
        }catch (ClassNotFoundException ex) {
            throw new ClassNotFoundException(ex.getMessage()+" [" +name+"]"); 
        }
    }

    /**
     * Returns the cached instance, creating, initializing and storing it on first request.
     * Synchronizing on this loader means two first requests through it create only one instance.
     */
    synchronized public Servlet  loadServlet(String servletName)
    throws ServletException {
        Servlet servlet = (Servlet)servlets.get(servletName);

        if (servlet == null) {
            servlet = loadServletInstance(servletName);
            addServlet(servletName, servlet);
        }

        return servlet;
    }

    synchronized public Servlet  loadServletInstance(String name)
    throws ServletException {
        // The config keeps the name as requested, while the class loaded is the name's alias
        // target.
        return loadServletInstance(jrun.getNameFromAlias(name),
                new JRunServletConfig(name, jrun, contextConfig));
    }

    synchronized public Servlet  loadServletInstance(String servletClass, ServletConfig sc)
    throws ServletException {
        Servlet servlet = null;

        try {

            if (jrun.getLogger().isDebugEnabled()) {
                jrun.getLogger().logDebug(RB.getString(this, "JRunServletLoader.Instantiating", servletClass, sc.getServletName(), jrun.getServletName()));
            }


            Class cls;

            // Each JSP class gets its own JSPClassLoader, so a class of the same name can be
            // defined again without replacing this loader.
            if (servletClass.startsWith(JSP_CLASSNAME_PREFIX)) {
                JSPClassLoader jspcl = new JSPClassLoader(servletClass, this);
                cls = jspcl.loadClass(servletClass);
            }
            else {
                cls = loadClass(servletClass);
            }

            servlet = (Servlet) cls.newInstance();


            // The pool, not the bare instance, is what gets initialized, returned and stored.
            if (servlet instanceof SingleThreadModel)
                servlet = new JRunServletPool(initpoolsize, servlet, cls);

            servlet.init(sc);

        }catch (ServletException se) {
            throw se;                                // just rethrow these
        } catch (Exception e) {
            throw new ServletException(RB.getString(this, "JRunServletLoader.ErrorInstantiating", servletClass), e);
        }

        return servlet;
    }

    public void releaseServletReference(Servlet servlet) {
    }

    synchronized public Servlet  reloadServlet(String servletName)
    throws ServletException {
        // Unloading first means loadServlet finds no cached entry and creates a new instance;
        // unloadServlet throws for a name that is not loaded.
        unloadServlet(servletName);
        return loadServlet(servletName);
    }

    public Object resolveName(String name) {
        return servlets.resolveName(name);
    }

    public void unbindName(String name) {
        servlets.unbindName(name);
    }

    /**
     * Destroys the instance and removes the first key equal to the name or aliasing it. It also
     * drops the stored time, so afterwards isClassModified reports true for that class if its file
     * is still found.
     */
    protected void unloadServlet(String servletName)
    throws ServletException {
        Servlet servlet = (Servlet)servlets.get(servletName);

        if (servlet == null) {
            throw new ServletException(RB.getString(this, "JRunServletLoader.ServletNotLoaded"));
        }

        servlet.destroy();

        for (Enumeration e = servlets.keys(); e.hasMoreElements(); ) {
            String  name = (String)e.nextElement();

            if (name.equals(servletName) || jrun.getNameFromAlias(name).equals(servletName)) {
                servlets.remove(name);
                break;
            }
        }

        dates.remove(jrun.getNameFromAlias(servletName));
    }
}
