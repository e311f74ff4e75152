package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A default implementation of the ResourceContainer. Use this class
 * to create arbitrary logical ResourceContainers.
 *
 * @see Resource
 * @see ResourceContainer
 */
public class DefaultResourceContainer extends AbstractResourceContainer
{
    /**
     * True if this Resource exists; false otherwise.
     */
    private boolean _exists = true;

    /**
     * This Resource's name.
     */
    private String _name = "";

    /**
     * Whether this resource is readable
     */
    private boolean _readable = true;

    /**
     * The real path of this resource for this operating system
     */
    private String _realPath = "";

    /**
     * Whether this resource can be written to
     */
    private boolean _writable = true;

    /**
     * The last time the contents of this Resource were changed.
     */
    private long _lastModified = -1;

    /**
     * The size of this Resource's contents.
     */
    private long _size;

    /**
     * Creates an instance of a DefaultResourceContainer
     */
    public DefaultResourceContainer()
    {
        this("");
    }

    /**
     * Creates an instance of a DefaultResourceContainer with the
     * indicated name.
     *
     * @param name The name of the new DefaultResourceContainer
     */
    public DefaultResourceContainer(String name)
    {
        _name = name;
        _lastModified = System.currentTimeMillis();
    }

    /**
     * Creating Resources is not supported by this container.
     *
     * @param name The name of the Resource to create.
     * @return Never returns normally
     * @exception IOException Always.
     */
    public Resource createResource(String name) throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Creates the ResourceContainer with the indicated name as a
     * child of this ResourceContainer.
     *
     * @param name The name of the ResourceContainer to create.
     * @return The new ResourceContainer requested
     * @exception IOException If and only if this
     * ResourceContainer already contains a resource with the
     * indicated name.
     */
    public synchronized ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        if (containsName(name))
        {
            throw new IOException(RB.getString(this,
                                               "DefaultResourceContainer.AlreadyExists",
                                               name));
        }
        else
        {
            DefaultResourceContainer container = new DefaultResourceContainer(name);
            bindName(name, container);
            return container;
        }
    }

    /**
     * Deleting this Resource is not supported.
     *
     * @exception IOException Always
     */
    public void delete() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    /**
     * Deletes the Resource named name from this ResourceContainer.
     *
     * @param name The name of the Resource to remove from this ResourceContainer
     * @exception IOException If and only if the Resource named name
     * cannot be found in this ResourceContainer.
     */
    public void delete(String name) throws IOException
    {
        if (containsName(name))
        {
            removeResource(name);
        }
        else
        {
            throw new IOException(RB.getString(this,
                                               "DefaultResourceContainer.NoResource",
                                               name));
        }
    }

    /**
     * Indicates whether this object references a valid Resource
     *
     * @return True if this Resource references a valid resource and
     * false otherwise.
     */
    public boolean exists()
    {
        return _exists;
    }

    /**
     * A logical container has no contents to read.
     *
     * @return Never returns normally
     * @exception IOException Always.
     */
    public InputStream getInputStream() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * The last time the contents of this Resource was modified.
     *
     * @return the last time the contents of this Resource was
     * modified.
     */
    public long getLastModified()
    {
        return _lastModified;
    }

    /**
     * Returns the name of this Resource.
     *
     * @return the name of this Resource.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * A logical container has no contents to write.
     *
     * @return Never returns normally
     * @exception IOException Always.
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Returns the real path of this Resource.
     *
     * @return the real path of this Resource.
     */
    public String getRealPath()
    {
        return _realPath;
    }

    /**
     * Maps the given path to an absolute path in the local filesystem.
     *
     * @param path The path to map
     * @return null, since a logical container has no absolute paths
     */
    public String getRealPath(String path)
    {
        return null;
    }

    /**
     * Returns the an Enumeration of the names of the Resources in
     * this ResourceContainer.
     *
     * @return An Enumeration of the names of the Resources in this
     * ResourceContainer.
     */
    public Enumeration getResourceNames()
    {
        return new ResourceNameEnumeration(getResources());
    }

    /**
     * The size of this Resource. For nonphysical Resources, size shall
     * return 0.
     *
     * @return The size of this Resource.
     */
    public long getSize()
    {
        return _size;
    }

    /**
     * Indicates whether this Resource is readable.
     *
     * @return True if this Resource is readable and false otherwise.
     */
    public boolean isReadable()
    {
        return _readable;
    }

    /**
     * Indicates whether this Resource is writable.
     *
     * @return True if this Resource is writable and false otherwise.
     */
    public boolean isWritable()
    {
        return _writable;
    }

    /**
     * Changes the name of this Resource.
     *
     * @param name The new name for this Resource.
     * @exception IOException Never thrown by this implementation.
     */
    public void renameTo(String name) throws IOException
    {
        _name = name;
    }

    /**
     * Sets whether this Resource exists.
     */
    public void setExists(boolean value)
    {
        _exists = value;
    }

    /**
     * Sets the last modified time of this Resource.
     */
    public void setLastModified(long value)
    {
        _lastModified = value;
    }

    /**
     * Sets whether this Resource is readable.
     */
    public void setReadable(boolean value)
    {
        _readable = value;
    }

    /**
     * Sets the real path of this Resource
     */
    public String setRealPath(String value)
    {
        _realPath = value;
        return _realPath;
    }

    /**
     * Sets whether this Resource is writable.
     */
    public void setWritable(boolean value)
    {
        _writable = value;
    }
}
