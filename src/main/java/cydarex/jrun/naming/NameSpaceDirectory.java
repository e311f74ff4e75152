/*
 * Maps slash-separated paths onto nested namespaces: every segment but the last names a child
 * namespace inside its parent, and the last segment names the bound object. The instance methods
 * pass the root namespace to static helpers. These helpers strip the outer slashes, split off the
 * first segment with getRootName and recurse on the remainder from trimRootName. Binding creates
 * missing intermediate namespaces as HashtableNS. Lookups try the whole name in the current
 * namespace before descending. getNameCount and getNames report only the root's top-level entries.
 */
package cydarex.jrun.naming;

import cydarex.jrun.NameSpace;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.util.Enumeration;

/**
 * A directory for path names. Paths can be slash separated Unix-style path names.
 */
public class NameSpaceDirectory
	implements NameSpace
{
    private NameSpace _root;

    /**
     * Create a directory namespace rooted at a new empty namespace.
     */
    public NameSpaceDirectory() {
        this(new HashtableNS());
    }

    /**
     * Create a directory namespace rooted at the given namespace.
     * @param pRoot the root namespace
     */
    public NameSpaceDirectory(final NameSpace pRoot) {
        super();
        _root = pRoot;
    }
    
    public void bindName(final String pName, final Object pObject) {
        bindPath(pName, pObject, _root);
    }
    
    /**
     * Binding "a/b/c" into an empty root creates namespace "a", then "b" inside it, and binds the
     * object as "c" in "b".
     */
    public static void bindPath(
        final String pName,
        final Object pObject,
        final NameSpace pRoot) {
        final String name = trimLeadingAndTrailingSlashes(pName);

        if (name.indexOf('/') == -1) {
            pRoot.bindName(name, pObject);
        }
        else {
            final String rootName = getRootName(name);
            Object rootObject = pRoot.resolveName(rootName);
            // A missing intermediate segment is created and bound before descending, so later
            // binds under the same prefix reuse it.
            if (rootObject == null) {
                rootObject = new HashtableNS();
                pRoot.bindName(rootName, rootObject);
            }
            if (rootObject instanceof NameSpace) {
                NameSpace rootNameSpace = (NameSpace) rootObject;
                bindPath(trimRootName(name), pObject, rootNameSpace);
            }
            else {
                // Another kind of object already bound at an intermediate segment blocks the path:
                // its class is printed and the bind fails with IllegalStateException.
                System.out.println(rootObject.getClass());
                RB rb = new RB(null, "cydarex/jrun/naming/resource");
                throw new IllegalStateException(
                	rb.getString("NameSpaceDirectory.NamespaceOccupied", name));
            }
        }
    }

    public boolean containsName(final String pName) {
        return containsPath(pName, _root);
    }

    public static boolean containsPath(
        final String pName,
        final NameSpace pRoot) {
        boolean ret;
        // The raw name is tried first, then the trimmed one, so "/metrics" is found in a root that
        // holds "metrics" before any descent.
        if (pRoot.containsName(pName)) {
            ret = true;
        }
        else {
    		final String name = trimLeadingAndTrailingSlashes(pName);
            if (pRoot.containsName(name)) {
                ret = true;
            }
            else {
                // Descends only through the first segment: for "a/b", "a" is looked up and "b" is
                // checked inside it.
                final NameSpace nameSpace = (NameSpace) pRoot.resolveName(getRootName(name));
                if (nameSpace == null) {
                    ret = false;
                }
                else {
                    ret = containsPath(trimRootName(name), nameSpace);
                }
            }
        }
        
        return ret;
    }

    public int getNameCount() {
        return _root.getNameCount();
    }

    public Enumeration getNames() {
        return _root.getNames();
    }

    /**
     * Returns the text before the first slash, or the whole name when there is no slash, e.g.
     * "a/b/c" gives "a".
     */
    private static String getRootName(final String pName) {
        final int index = pName.indexOf('/');

        return index == -1 ? pName : pName.substring(0, index);
    }

    public Object resolveName(final String pName) {
        return resolvePath(pName, _root);
    }

    public static Object resolvePath(
        final String pName,
        final NameSpace pRoot) {
        Object ret;
        // "/" alone returns the root itself, since trimming it would leave an empty name.
        if (pName.equals("/")) {
            ret = pRoot;
        }
        else {
    		final String name = trimLeadingAndTrailingSlashes(pName);
            ret = pRoot.resolveName(name);
    
            // Only when the whole name is not bound directly is the first segment resolved as a
            // child namespace; e.g. "a/b" looks up "a/b", then "b" inside "a".
            if (ret == null) {
                final NameSpace nameSpace = (NameSpace) pRoot.resolveName(getRootName(name));
                if (nameSpace == null) {
                    ret = null;
                }
                else {
                    ret = resolvePath(trimRootName(name), nameSpace);
                }
            }
        }
        return ret;
    }

    /**
     * Removes at most one slash at each end, so "/a/" becomes "a" but "//a" becomes "/a".
     */
    private static String trimLeadingAndTrailingSlashes(final String pName) {
        String name = pName;
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    private static String trimRootName(final String pName) {
        final int index = pName.indexOf('/');

        // Returns the text after the first slash, e.g. "a/b/c" gives "b/c", or null when there is
        // no slash.
        return index == -1 ? null : pName.substring(index + 1);
    }

    public void unbindName(final String pName) {
        unbindPath(pName, _root);
    }

    public static void unbindPath(
        final String pName,
        final NameSpace pRoot) {
    	final String name = trimLeadingAndTrailingSlashes(pName);
        if (name.indexOf('/') == -1) {
            pRoot.unbindName(name);
        }
        else {
            // Unbinding walks the same segments as bindPath but creates nothing, and removes only
            // the last segment from its parent namespace.
            final NameSpace nameSpace = (NameSpace) pRoot.resolveName(getRootName(name));
            unbindPath(trimRootName(name), nameSpace);
        }
    }
}
