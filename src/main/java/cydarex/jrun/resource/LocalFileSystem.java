/*
 * Exposes the local disk as a resource container whose children are the filesystem roots. Path
 * lookups split off a drive prefix or leading slash, build a File against that root, wrap it as a
 * LocalFile or LocalDirectory, and store the result in a shared synchronized LRU cache keyed by
 * the path as passed in. Listing methods rebuild the root list on every call through listRoots,
 * which calls File.listRoots by reflection and otherwise probes drive letters or falls back to
 * "/".
 */
package cydarex.jrun.resource;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.LRUCache;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

public class LocalFileSystem extends DefaultResourceContainer {

    /**
     * Shared across threads through the synchronized wrapper; keys are the pathnames exactly as
     * given to getResource, so "/tmp" and "tmp" are separate entries.
     */
    LRUCache _lookupCache = LRUCache.synchronizedCache(new LRUCache(50));

    static Logger logger = LogManager.getLogger(LocalFileSystem.class.getName());

    private void cacheResource(String name, Resource resource) {
	if (logger.isDebugEnabled())
	    logger.logDebug(RB.getString(this, "LocalFileSystem.AddingResource",
					 name));
	_lookupCache.put(name, resource);
    }

    /**
     * Resolves a relative name against the process working directory, unlike getResource, which
     * anchors every path at a root.
     */
    public boolean containsResource(String name) {
	return (new File(name)).exists();
    }

    /**
     * An existing path raises IOException instead of being overwritten. Only parent directories
     * are created here; the returned LocalFile is not written to disk and the lookup cache is not
     * updated.
     */
    public Resource createResource(String pathname) throws IOException {
	if (getLogger().isDebugEnabled()) {
	    logger.logDebug("createResource(" + pathname + ")");
	}

	File file = new File(pathname);
	if (file.exists()) {
	    if (logger.isDebugEnabled())
		logger.logDebug(RB.getString(this, "LocalFileSystem.ResourceExists",
					     pathname));
	    throw new IOException(RB.getString(this, "LocalFileSystem.ResourceExists",
					       pathname));
	}

	// getAbsoluteFile comes first so that a bare relative name still has a parent directory to
	// create.
	File parentFile = file.getAbsoluteFile().getParentFile();
	if(!parentFile.exists())
	  parentFile.mkdirs();

	return new LocalFile(file);
    }

    public ResourceContainer createResourceContainer(String pathname)
	throws IOException {
	File file = new File(pathname);
	file.mkdirs();
	file.mkdir();
	return new LocalDirectory(file);
    }

    private Resource getCachedResource(String name) {
	return (Resource) _lookupCache.get(name);
    }

    private Logger getLogger() {
	if (logger == null) {
	    logger = LogManager.getLogger(LocalFileSystem.class.getName());
	}

	return logger;
    }

    public String getName() {
	return "Root Filesystem" ;
    }

    /**
     * Each call rebuilds the root array, so positions follow the current listRoots order.
     */
    public Resource getResource(int index) {
	return getResources()[index];
    }

    public Resource getResource(String pathname) {
	if (getLogger().isDebugEnabled()) {
	    logger.logDebug("getResource(" + pathname + ")");
	}
	String origPathname = pathname;

	Resource resource = getCachedResource(origPathname);

	if (resource != null) {
	    if (logger.isDebugEnabled())
		logger.logDebug(RB.getString(this, "LocalFileSystem.FoundCached",
					     origPathname));
	    return resource;
	}


	File root;
	// A colon marks a drive prefix: for "C:/temp/x" the index is 1, the root becomes "C:/" and the
	// remainder "/temp/x"; for "/usr/lib" the root is "/" and the remainder "usr/lib".
	int index = pathname.indexOf(":");
	if (index == -1) {
	    root = new File("/");
	    if (pathname.startsWith("/"))
		pathname = pathname.substring(1);
	} else {
	    root = new File(pathname.substring(0, index) + ":/");
	    pathname = pathname.substring(index + 1);
	}

	File file = new File(root, pathname);
	if (!file.exists()) {
	    resource = null;
	    if (logger.isDebugEnabled())
		logger.logDebug(RB.getString(this, "LocalFileSystem.NoFile",
					     file.getAbsolutePath()));
	} else if (file.isFile()) {
	    if (logger.isDebugEnabled())
		logger.logDebug(RB.getString(this, "LocalFileSystem.FoundFile",
					     file.getAbsolutePath()));
	    resource = new LocalFile(file);
	} else {
	    if (logger.isDebugEnabled())
		logger.logDebug(RB.getString(this, "LocalFileSystem.FoundDir",
					     file.getAbsolutePath()));
	    resource = new LocalDirectory(file);
	}
	cacheResource(origPathname, resource);
	return resource;
    }


    public int getResourceCount() {
	return getResources().length;
    }

    public Enumeration getResourceNames() {
	return new ResourceNameEnumeration(getResources());
    }

    public Resource[] getResources() {
	// Each root is wrapped in a RootDirectory, so every child of this container is itself a
	// container.
	File roots[] = listRoots();
	ResourceContainer rc[] = new ResourceContainer[roots.length];

	for (int i = 0; i < roots.length; i++)
	    rc[i] = new RootDirectory(roots[i]);

	return rc;
    }

    public static File[] listRoots() {
	File roots[] = null;
	Vector rootVector = new Vector();
	try {
	    try {
		// Looked up by reflection so the class still loads where File.listRoots is absent; a
		// NoSuchMethodException switches to the probing branch below.
		roots = (File[])File.class.getMethod("listRoots", null).invoke(null,null);
	    } catch (IllegalAccessException ex) {
	    } catch (InvocationTargetException ex) {
	    }
	    for (int  i = 0; i < roots.length; i++) {
		File f = roots[i];
		String ps = f.getPath().toLowerCase();
		// Roots beginning with a: or b:, in either case, are left out of the result.
		if (!ps.startsWith("a:") && !ps.startsWith("b:"))
		    rootVector.addElement(f);
	    }
	} catch (NoSuchMethodException ex) {
	    // The bundle is loaded only when debug logging is on; its later uses sit behind the same
	    // debug check.
	    RB rb = null;
	    if (logger.isDebugEnabled()) {
		rb = new RB("cydarex/jrun/resource/resource");
		logger.logDebug(rb.getString("LocalFileSystem.UsingPre1.2"));
	    }
	    String osName = System.getProperty("os.name");
	    // On Windows each existing drive from C through Z is kept; any other system gets the
	    // single root "/".
	    if (osName.toLowerCase().startsWith("windows")) {
		for (char c = 'C'; c <= 'Z'; c++) {
		    if (logger.isDebugEnabled())
			logger.logDebug(rb.getString("LocalFileSystem.FindingRoot",
						     new Character(c)));
		    File file = new File(c + ":\\");
		    if (file.exists()) {
			if (logger.isDebugEnabled())
			    logger.logDebug(rb.getString("LocalFileSystem.FoundRoot", 
							 new Character(c)));
			rootVector.addElement(file);
		    } else {
			if (logger.isDebugEnabled())
			    logger.logDebug(rb.getString("LocalFileSystem.NoRoot", 
							 new Character(c)));
		    }
		}
	    }
	    else {
		if (logger.isDebugEnabled())
		    logger.logDebug(rb.getString("LocalFileSystem.NonWindowsRoot"));
		rootVector.addElement(new File("/"));
	    }
	}
	File ret[] = new File[rootVector.size()];
	for (int i = 0; i < ret.length; i++) {
	    ret[i] = (File) rootVector.elementAt(i);
	}
	return ret;
    }
}
