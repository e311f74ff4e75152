package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.OrderedHashtable;

import java.util.Enumeration;

/**
 * Provides a base implementation for a ResourceContainer
 *
 */
public abstract class AbstractResourceContainer extends ResourceNameSpace
{
    /**
     * The resources.
     */
    private OrderedHashtable _resources = new OrderedHashtable();

    /**
     * Adds the indicated Resource to this ResourceContainer.
     *
     * @param resource The Resource to add.
     */
    public void addResource(Resource resource)
    {
        _resources.put(resource.getName(), resource);
    }

    /**
     * Indicates whether this ResourceContainer contains the Resource
     * with the named name.
     *
     * @param name The name of the Resource to check
     * @return True if that the indicated Resource exists in this
     * ResourceContainer and false otherwise.
     */
    public boolean containsResource(String name)
    {
        return (_resources.get(name) != null);
    }

    /**
     * Returns an Enumeration of the Resources in this ResourceContainer.
     *
     * @return An <code>Enumeration</code> of the Resources
     * in this ResourceContainer.
     */
    public Enumeration enumerateResources()
    {
        return _resources.elements();
    }

    /**
     * Returns the Resource at the given index.
     *
     * @return The Resource at the indicated index.
     */
    public Resource getResource(int index)
    {
        return (Resource)_resources.get(index);
    }

    /**
     * Returns the Resource with the indicated name.
     *
     * @return The an instance of a Resource with the indicated name
     * or null if no Resource with the indicated name exists.
     */
    public Resource getResource(String name)
    {
        Resource resource;
        String firstName;
        int separatorIndex;

        // Strip leading slash
        if (name.startsWith("/"))
        {
            name = name.substring(1);
        }

        separatorIndex = name.indexOf("/");
        switch (separatorIndex)
        {
        case -1:
            return (Resource)_resources.get(name);

        default:
            firstName = name.substring(0, separatorIndex);
            resource = (Resource)_resources.get(firstName);
            if (resource instanceof ResourceContainer)
            {
                name = name.substring(separatorIndex + 1);
                return ((ResourceContainer)resource).getResource(name);
            }
            if (resource == null)
                break;
            break;
        }
        return null;
    }

    /**
     * The number of Resources contained by this Resource.
     *
     * @return The number of Resources contained by this Resource.
     */
    public int getResourceCount()
    {
        return _resources.size();
    }

    /**
     * Returns an Enumeration of the Resource names in this
     * ResourceContainer.
     *
     * @return an <code>Enumeration</code> of the Resource names in
     * this ResourceContainer.
     */
    public Enumeration getResourceNames()
    {
        return new ResourceNameEnumeration(getResources());
    }

    /**
     * The Resources contained by this container.  Use getResourceCount to
     * quickly identify whether this ResourceContainer is empty.
     *
     * @return The Resources contained by this container.  0-length arrays
     * are valid Resource arrays.
     */
    public Resource[] getResources()
    {
        Resource[] resources = new Resource[getResourceCount()];

        for (int i = 0; i < resources.length; i++)
        {
            resources[i] = getResource(i);
        }
        return resources;
    }

    /**
     * Removes the Resource with the indicated name from this
     * ResourceContainer.
     *
     * @param name The name of the Resource to remove; this method
     * takes no action if this ResourceContainer does not contain the
     * indicated Resource.
     */
    public void removeResource(String name)
    {
        _resources.remove(name);
    }
}
