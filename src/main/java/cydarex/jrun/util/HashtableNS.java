/*
 * Exposes the inherited hashtable through the NameSpace interface: binding puts, unbinding
 * removes, resolving gets, and name enumeration returns the keys, so each name is a table key.
 */
package cydarex.jrun.util;

import cydarex.jrun.NameSpace;

import java.util.Enumeration;

/**
 * The namespace variant of Hashtable.
 *
 *
 */
public
class HashtableNS
        extends FlatHashtable
        implements NameSpace
{

    public
    HashtableNS() {
    }

    public
    HashtableNS(int capacity) {
        super(capacity);
    }

    /**
     * @see NameSpace
     */
    public

    void
    bindName(String index,
             Object value) {

        put(index,
            value);
    }

    /**
     * @see NameSpace
     */
    public

    boolean
    containsName(String name) {

        // Goes through the dynamically dispatched get, so a subclass override such as
        // MultiKeyContainer's, which yields the first of several values, decides the answer.
        return (get(name) != null);
    }

    /**
     * @see NameSpace
     */
    public

    int
    getNameCount() {

        return size();
    }

    /**
     * @see NameSpace
     */
    public

    Enumeration
    getNames() {

        return keys();
    }

    /**
     * @see NameSpace
     */
    public

    Object
    resolveName(String name) {

        return get(name);
    }

    /**
     * @see NameSpace
     */
    public

    void
    unbindName(String name) {

        remove(name);
    }
}
