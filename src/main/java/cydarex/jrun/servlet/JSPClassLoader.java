/*
 * Defines one JSP class, its _js companion and their nested classes in a loader of its own,
 * fetching their bytes through the parent JRunServletLoader's getClassBytes. A name that the
 * parent already defined or that the system loader knows is taken from there first. Unmatched
 * names go to the parent's loadClass.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Special class loader used to load a JSP class and its "_js" companion,
 * including their inner classes. Other classes are looked up through the
 * parent servlet loader.
 */
class JSPClassLoader
extends ClassLoader {
    
    //---
    //--- PRIVATE VARIABLES
    //---
    private String[]      _classNames;     // class  name
    private JRunServletLoader _parent;         // parent
    /**
     * Classes this loader defined, so a repeated request returns the existing definition instead
     * of defining the same name twice.
     */
    private Hashtable     _classes;        // classloaded
    
    //----------------------------------------
    //--- CONSTRUCTORS
    //--
    JSPClassLoader(String className, JRunServletLoader parent) {
        _classes = new Hashtable();
        _classNames = new String[2];

        _classNames[0] = className;
        _classNames[1] = className.concat("_js");
        _parent = parent;
    }

    //------------------------------------------------
    //--- CLASSLOADER METHODS
    //--
    public URL getResource(String name) {
        return _parent.getResource(name);
    } 

    public InputStream getResourceAsStream(String name) {
        return _parent.getResourceAsStream(name);
    }

    /**
     * this method will only load the classname specified.  It is a special case
     * classLoader 
     */
    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {
        // Classes the parent already defined, or that the system loader knows, take precedence
        // over local definitions.
        Class clazz = _parent.findLoadedOrSystemClass(name);
        String className;
        String classPrefix;

        if (clazz == null) {
            for (int x=0; x < _classNames.length; x++) {
                className = _classNames[x];
                classPrefix = _classNames[x].concat("$");

                // Matches the exact name or a nested class, e.g. jrun__a$1 for jrun__a, and
                // jrun__a_js$Inner for its companion.
                if (name.equals(className) || name.startsWith(classPrefix)) {
                
                    clazz = (Class)_classes.get(name);
                    if (clazz == null) {
                        try {
                            byte[] b = _parent.getClassBytes(name);
                            // A missing class file throws at once instead of falling back to the
                            // parent.
                            if (b == null) throw new ClassNotFoundException(name);
                            
                            else {
                                clazz = defineClass(name, b, 0, b.length);
                                _classes.put(name, clazz);    
                            }
                        } 
                        catch (IOException e) {
                            // The IOException is only logged; clazz stays null, so the parent is
                            // tried below.
                            LogManager.getLogger().logError(e.getMessage(), e);
                        }
                    }
                }
            }
        }

        // For names that are neither found nor matched, the parent's ClassNotFoundException
        // propagates from here.
        if (clazz == null) clazz = _parent.loadClass(name);

        if (clazz != null) {
            if (resolve) resolveClass(clazz);
            return clazz;
        } 
        else throw new ClassNotFoundException(name);
    }
}
