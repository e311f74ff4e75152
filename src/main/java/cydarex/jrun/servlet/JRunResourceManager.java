/*
 * Resolves web-application resource paths through a wrapped ResourceManager, adding two LRU
 * caches: one for Resource objects and one for real file-system paths. getResource first checks
 * the cache under the path as given and then with its leading slash toggled. On a miss, a path
 * containing ".jar/" or ".zip/" is split, the archive is resolved recursively, and the rest is
 * looked up inside it; other paths go to the delegate, and archive files come back wrapped in a
 * JarResource. getResourceAsStream and getResourceURL both build on getResource.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ResourceManager;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.resource.ResourceContainerProxy;
import cydarex.jrun.util.LRUCache;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class JRunResourceManager extends ResourceContainerProxy
    implements ResourceManager
{
    private ResourceManager     _resourceMgr;
    /**
     * Kept with a leading slash by the constructor and placed between the URL host and the
     * resource path in getResourceURL.
     */
    private String              _nsBinding;
    /**
     * Keyed by the exact path a resource was requested under; entries whose resource no longer
     * exists are dropped when looked up.
     */
    private LRUCache            _resourceCache = new LRUCache(300);
    /**
     * Keyed by requested resource path; the shown code never removes or rechecks these entries.
     */
    private LRUCache            _realPathCache = new LRUCache(300);

    private static Logger       defaultLogger =
        LogManager.getLogger(JRunResourceManager.class.getName());
    /**
     * Starts as the shared class logger and can be replaced per instance through setLogger.
     */
    private Logger              logger = defaultLogger;

    public JRunResourceManager(String nsbinding, ResourceManager mgr)
    {
        super(mgr.getRootResourceContainer());
        _resourceMgr = mgr;
        _nsBinding = nsbinding;
        // For example, a binding of "app" is stored as "/app".
        if (!_nsBinding.startsWith("/"))
        {
            _nsBinding = "/" + _nsBinding;
        }
    }

    public Resource createResource(String resource_path)
        throws IOException
    {
        return _resourceMgr.createResource(resource_path);
    }

    private Resource getCachedResource(String resource_path)
    {
        Resource resource = (Resource)_resourceCache.get(resource_path);
        // Evicting stale hits means a deleted file is looked up again instead of being served from
        // the cache.
        if (resource != null && !resource.exists())
        {
            _resourceCache.remove(resource_path);
            resource = null;
        }
        return resource;
    }

    public String getRealPath(String resource_path)
    {
        String real_path = (String)_realPathCache.get(resource_path);
        // A null here, whether a miss or a stored null, sends the lookup to the delegate again.
        if (real_path == null)
        {
            real_path = _resourceMgr.getRealPath(resource_path);
            // A null path is still passed to the delegate but is never cached.
            if (resource_path != null)
            {
                _realPathCache.put(resource_path, real_path);
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.logDebug("getRealPath(" + resource_path + "): " + real_path);
        }
        return real_path;
    }

    public Resource getResource(String resource_path)
    {
        Resource resource = getCachedResource(resource_path);
        if (resource == null)
        {
            // Toggling the slash lets "/img/a.gif" and "img/a.gif" share one cached entry.
            String altPath = resource_path;
            if (altPath.startsWith("/"))
            {
                altPath = altPath.substring(1);
            }
            else
            {
                altPath = "/" + altPath;
            }
            resource = getCachedResource(altPath);
        }
        if (resource == null)
        {
            // ".zip/" is searched for only when the path has no ".jar/".
            int index = resource_path.indexOf(".jar/");
            if (index == -1)
            {
                index = resource_path.indexOf(".zip/");
            }
            if (index != -1)
            {
                // For "lib/a.jar/x/Y.class", index is 5, so jar_path is "lib/a.jar" and inner_path
                // is "/x/Y.class"; the recursive call resolves and caches the archive itself.
                String jar_path = resource_path.substring(0, index + 4);
                String inner_path = resource_path.substring(index + 4);
                Resource jar_resource = getResource(jar_path);
                ResourceContainer rc = null;
                if (jar_resource instanceof ResourceContainer)
                {
                    rc = (ResourceContainer)jar_resource;
                }
                else
                    if (logger.isDebugEnabled())
                {
                    logger.logDebug("Invalid resource path: " + jar_path);
                    logger.
                        logDebug(
                            "The first part of the resource path leads to a file, but expected a directory");
                }
                if (rc != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.logDebug(RB.getString(this,
                            "JRunResourceManager.Extracting",
                            jar_path, inner_path));
                    }
                    // The inner path keeps its leading slash when passed to the archive container.
                    resource = rc.getResource(inner_path);
                }
            }
            else
            {
                // The archive branch above can look inside an archive only when the resolved
                // archive is a ResourceContainer.
                resource = _resourceMgr.getResource(resource_path);
                if (resource != null &&
                    (resource.getName().endsWith(".jar")
                    || resource.getName().endsWith(".zip")))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.logDebug(RB.getString(this,
                            "JRunResourceManager.Loading",
                            resource_path));
                    }
                    resource = new JarResource(resource);
                }
            }

            if (resource != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.logDebug(RB.getString(this,
                        "JRunResourceManager.FoundResource",
                        resource_path, resource.getRealPath()));
                }
                // Cached under the path as requested, not its toggled form; the toggled lookup
                // above still finds it either way.
                _resourceCache.put(resource_path, resource);
            }
        }
        return resource;
    }

    public InputStream getResourceAsStream(String resource_path)
        throws IOException
    {
        InputStream in = null;
        Resource resource = getResource(resource_path);
        if (resource != null)
        {
            in = resource.getInputStream();
        }
        // Returns null when the resource is not found; the caller owns and closes any stream
        // returned.
        return in;
    }

    public URL getResourceURL(String resource_path)
    {
        try
        {
            // Verify that the resource actually exists.
            //
            if (getResource(resource_path) == null)
            {
                // Checking existence first means no URL is handed out for a resource that cannot
                // be found.
                if (logger.isDebugEnabled())
                {
                    logger.logDebug(RB.getString(this,
                        "JRunResourceManager.NoResource",
                        resource_path, getRealPath(resource_path)));
                }
                return null;
            }

            if (!resource_path.startsWith("/"))
            {
                resource_path = "/" + resource_path;
            }
            String spec = "jrun://localvm" + _nsBinding + resource_path;
            return new URL(spec);
        }
        catch (MalformedURLException murle)
        {
            if (logger.isDebugEnabled())
            {
                logger.logDebug(RB.getString(this,
                    "JRunResourceManager.MalformedURL",
                    resource_path), murle);
            }
            // java.net.URL throws MalformedURLException when no stream handler is installed for
            // the jrun protocol; that case returns null.
            return null;
        }
    }

    public ResourceContainer getRootResourceContainer()
    {
        // Asks the delegate each time rather than using the container the superclass was given at
        // construction.
        return _resourceMgr.getRootResourceContainer();
    }

    public void setLogger(Logger forLogger)
    {
        // Replaces only this instance's logger; the shared default logger is left unchanged.
        logger = forLogger;
    }
}
