package cydarex.jrun;

import java.util.Enumeration;

/**
 * NameSpace is the basic interface for doing name/object lookups.
 *
 */
public interface NameSpace
{
    /**
     * Binds an object to a name in the namespace.
     *
     * @param name the name to bind to
     * @param obj the object to bind
     */
    public void bindName(String name, Object obj);
    
    /**
     * Determines whether an object is bound to a name in the namespace.
     *
     * @param name the name to check
     */
    public boolean containsName(String name);

    /**
     * Returns the number of unique names in the namespace.
     *
     * @return number of unique names
     */
    public int getNameCount();
    
    /**
     * Returns the names within the namespace.
     *
     * @return enumeration of strings, keys to names in this namespace
     */
    public Enumeration getNames();

    /**
     * Retrieves the object bound to a name.
     *
     * @param name the name to retrieve
     * @return the object corresponding to the name, or null if the name isn't in this namespace
     */
    public Object resolveName(String name);
    
    /**
     * Removes a name from a namespace.
     *
     * @param name the name to remove
     */
    public void unbindName(String name);
}
