package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**
 * A class for a directory within a Jar.
 *
 */
class JarEntryDir extends AbstractResourceContainer
{
    JarEntryResource _resource;
    JarResource _jar;

    /**
     * Creates an instance of a JarEntryDir
     *
     * @param entry The ZipEntry for this Resource
     * @param jarResource The jar to which this jar directory belongs
     */
    JarEntryDir(ZipEntry entry, JarResource jarResource)
    {
        _resource = new JarEntryResource(entry, jarResource);
        _jar = jarResource;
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
        String fullEntryName = fullyResolveChildName(name);
        return _jar.containsResource(fullEntryName);
    }

    /**
     * Creates the Resource with the indicated name as a child of this
     * ResourceContainer.
     *
     * @param name The name of the Resource to create.
     * @return The new Resource requested
     * @exception IOException If and only if this ResourceContainer
     * already contains a resource with the indicated name or the
     * Resource cannot be created.
     */
    public Resource createResource(String name) throws IOException
    {
        String fullEntryName = fullyResolveChildName(name);
        return _jar.createResource(fullEntryName);
    }

    /**
     * Creates the ResourceContainer with the indicated name as a
     * child of this ResourceContainer.
     *
     * @param name The name of the ResourceContainer to create.
     * @return The new ResourceContainer requested
     * @exception IOException If and only if this
     * ResourceContainer already contains a resource with the
     * indicated name or the Resource cannot be created.
     */
    public ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        String fullEntryName = fullyResolveChildName(name);
        return _jar.createResourceContainer(fullEntryName);
    }

    /**
     * Deletes this Resource.
     *
     * @exception IOException If and only if this Resource cannot be
     * deleted
     */
    public void delete() throws IOException
    {
        _resource.delete();
    }

    /**
     * Indicates whether this object references a valid Resource
     *
     * @return True if this Resource references a valid resource and
     * false otherwise.
     */
    public boolean exists()
    {
        return _resource.exists();
    }

    /**
     * Returns the name intended for a child of this JarEntryDir into
     * a full jar name.
     *
     * @param name The name to resolve
     * @return The fully resolved name
     */
    private String fullyResolveChildName(String name)
    {
        if (name.startsWith("/"))
        {
            name = name.substring(1);
        }
        StringBuffer fullyResolved = new StringBuffer();
        fullyResolved.append(_resource.getZipEntry().getName());
        fullyResolved.append(name);
        return fullyResolved.toString();
    }

    /**
     * Returns an input stream to the contents of this Resource.  This
     * method throws an IOException if this Resource does not point to
     * a physical entity that cannot produce an InputStream (i.e. a
     * symbolic link).
     *
     * @return an <code>InputStream</code> to the contents of this Resource.
     * @exception IOException If and only if an input stream cannot be opened for the
     * contents of this Resource.
     */
    public InputStream getInputStream() throws IOException
    {
        return _resource.getInputStream();
    }

    /**
     * The last time the contents of this Resource was modified.
     *
     * @return the last time the contents of this Resource was
     * modified.
     */
    public long getLastModified()
    {
        return _resource.getLastModified();
    }

    /**
     * Returns the name of this Resource.
     *
     * @return the name of this Resource.
     */
    public String getName()
    {
        return _resource.getName();
    }

    /**
     * Returns an output stream to the contents of this Resource.
     * Implementations of this method should only throw an
     * IOException in the case that this Resource does not point to a
     * physical entity that can produce an OutputStream or in the case that
     * an OutputStream for this Resource cannot be opened.
     *
     * @return an <code>OutputStream</code> to the contents of this Resource.
     * @exception IOException If and only if an output stream cannot be opened for the
     * contents of this Resource.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return _resource.getOutputStream();
    }

    /**
     * Returns the absolute pathname of the jar containing this Resource.
     *
     * @return the absolute pathname of the jar.
     */
    public String getRealPath()
    {
        return _jar.getRealPath();
    }

    /**
     * Maps the given path to an absolute path in the local filesystem.
     *
     * @param path The path to map
     * @return The absolute pathname of the jar containing this Resource
     */
    public String getRealPath(String path)
    {
        return getRealPath();
    }

    /**
     * The size of this Resource. For nonphysical Resources, size shall
     * return 0.
     *
     * @return The size of this Resource.
     */
    public long getSize()
    {
        return _resource.getSize();
    }

    /**
     * Indicates whether this Resource is readable.
     *
     * @return True if this Resource is readable and false otherwise.
     */
    public boolean isReadable()
    {
        return _resource.isReadable();
    }

    /**
     * Indicates whether this Resource is writable.
     *
     * @return True if this Resource is writable and false otherwise.
     */
    public boolean isWritable()
    {
        return _resource.isWritable();
    }

    /**
     * Moves this Resource to the indicated new name.
     *
     * @param name The new name for this Resource.
     * @exception IOException If and only if the Resource cannot be
     * moved to the new name.
     */
    public void renameTo(String name) throws IOException
    {
        _resource.renameTo(name);
    }

    /**
     * Returns a String representation of the Resource; similar to
     * getName().
     *
     * @return This Resource's name.
     */
    public String toString()
    {
        return _resource.getName();
    }

} // JarEntryDir
