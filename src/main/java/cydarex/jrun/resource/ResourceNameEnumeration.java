/*
 * Yields each resource's name in array order, moving one index forward per call; a null array acts
 * as empty, and a call past the end throws NoSuchElementException.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the names of an array of resources.
 */
public class ResourceNameEnumeration implements Enumeration {
    private Resource[] _resources;
    private int _index;

    public ResourceNameEnumeration(Resource[] resources) {
	_resources = resources;
    }

    public boolean hasMoreElements() {
	return _resources != null && _index < _resources.length;
    }

    public Object nextElement() {
	if (!hasMoreElements()) throw new NoSuchElementException();
	return _resources[_index++].getName();
    }
}
