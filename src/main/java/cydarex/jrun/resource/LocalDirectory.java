package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * An implementation of ResourceContainer for local File directories.
 *
 */
public class LocalDirectory extends ResourceNameSpace
{
    /**
     * The File backing this Resource.
     */
    private File _file;

    /**
     * The filename of this Resource.
     */
    private String _filename;

    /**
     * Creates an instance of a LocalDirectory using the indicated File.
     *
     * @param file The File to use as the directory
     */
    public LocalDirectory(File file)
    {
        _file = file;
        _filename = _file.getAbsolutePath();
    }

    /**
     * Creates an instance of a LocalDirectory using the indicated File
     * name.
     *
     * @param filename The filename of the directory
     */
    public LocalDirectory(String filename)
    {
        _filename = filename;
    }

    /**
     * Indicates whether this ResourceContainer contains the Resource
     * with the indicated name.
     *
     * @param path The path of the Resource to check
     * @return True if that the indicated Resource exists in this
     * ResourceContainer and false otherwise.
     */
    public boolean containsResource(String path)
    {
        if (!staysInside(path))
        {
            return false;
        }
        return (new File(getFile(), path)).exists();
    }

    /**
     * Indicates whether the given relative path, once its "." and ".."
     * segments are applied, still names a location within this directory.
     *
     * @param path The relative path to check
     * @return True if the path does not climb above this directory
     */
    private static boolean staysInside(String path)
    {
        int depth = 0;
        StringTokenizer st = new StringTokenizer(path, "/" + File.separatorChar);
        while (st.hasMoreTokens())
        {
            String segment = st.nextToken();
            if (segment.equals(".."))
            {
                if (--depth < 0)
                {
                    return false;
                }
            }
            else if (!segment.equals("."))
            {
                depth++;
            }
        }
        return true;
    }

    /**
     * Creates the Resource with the indicated name as a child of this
     * ResourceContainer.  The actual File for this Resource will be in a
     * file named name in this LocalDirectory.  The file itself is not
     * created by this method.
     *
     * @param name The name of the Resource to create.
     * @return A LocalFile with the indicated name in this directory
     * @exception IOException Not thrown by this implementation.
     */
    public Resource createResource(String name) throws IOException
    {
        File file = new File(getFile(), name);
        return new LocalFile(file);
    }

    /**
     * Creates the ResourceContainer with the indicated name as a
     * child of this ResourceContainer The actual File for this Resource
     * will be in a file named name in this directory.
     *
     * @param name The name of the ResourceContainer to create.
     * @return A LocalDirectory with the indicated name in this
     * directory
     * @exception IOException If and only if a ResourceContainer with
     * the indicate name could not be created.
     */
    public ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        File file = new File(getFile(), name);
        if (file.mkdirs())
        {
            return new LocalDirectory(file);
        }
        throw new IOException(RB.getString(this,
                                           "LocalDirectory.CreateFailed",
                                           name));
    }

    /**
     * Creates a subdirectory with the indicated relative path from
     * this ResourceContainer The actual File for this Resource will
     * be in a file name of path relative to this LocalDirectory.  This
     * method will attempt to create any directories in this path that
     * do not already exist.
     *
     * @param path The path of the subdirectory to create.
     * @return A LocalDirectory with the indicated path relative to
     * this directory
     * @exception IOException If and only if a LocalDirectory with
     * the indicated path could not be created.
     */
    public ResourceContainer createSubdirectory(String path)
        throws IOException
    {
        File file = new File(getFile(), path);
        if (file.mkdirs())
        {
            return new LocalDirectory(file);
        }
        throw new IOException(RB.getString(this,
                                           "LocalDirectory.CreateSubDirFailed",
                                           path));
    }

    /**
     * Deletes this Resource.
     *
     * @exception IOException If and only if this Resource cannot be
     * deleted.
     */
    public void delete() throws IOException
    {
        if (!getFile().delete())
        {
            throw new IOException(RB.getString(this,
                                               "LocalDirectory.DeleteFailed"));
        }
    }

    /**
     * Compares this LocalDirectory with the given object.
     *
     * @return True if the given object is a LocalDirectory whose
     * underlying File is the same File as in this LocalDirectory and
     * false otherwise.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof LocalDirectory)
        {
            return ((LocalDirectory)obj).getFile().equals(getFile());
        }
        return false;
    }

    /**
     * Indicates whether this object references a valid Resource.
     *
     * @return True if this Resource references a valid resource and
     * false otherwise.
     */
    public boolean exists()
    {
        return getFile().exists();
    }

    /**
     * Returns the File for this Resource.
     *
     * @return the File for this Resource.
     */
    protected File getFile()
    {
        if (_file == null)
        {
            _file = new File(_filename);
        }
        return _file;
    }

    /**
     * Directories have no contents to read.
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
     * @return The last time the contents of this Resource were modified.
     */
    public long getLastModified()
    {
        return getFile().lastModified();
    }

    /**
     * Returns the name of this Resource.
     *
     * @return The name of this Resource.
     */
    public String getName()
    {
        return getFile().getName();
    }

    /**
     * Directories have no contents to write.
     *
     * @return Never returns normally
     * @exception IOException Always.
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Returns the absolute pathname of this Resource in the semantics
     * of the underlying operating system.
     *
     * @return The canonical pathname of this Resource, or the absolute
     * pathname if the canonical one cannot be determined.
     */
    public String getRealPath()
    {
        try
        {
            return getFile().getCanonicalPath();
        }
        catch (IOException ioe)
        {
            return getFile().getAbsolutePath();
        }
    }

    /**
     * Gets the real path for a given resource relative to this Resource
     *
     * @return The complete real path to the given relative resource
     */
    public String getRealPath(String name)
    {
        if (!name.startsWith("/"))
        {
            name = "/" + name;
        }

        String realName = getFile().getAbsolutePath() + name;
        File f = new File(realName);

        try
        {
            return f.getCanonicalPath();
        }
        catch (IOException ioe)
        {
            return f.getAbsolutePath();
        }
    }

    /**
     * Gets the Resource with the indicated index.
     *
     * @param index The index of the resource to retrieve
     * @return The Resource with the indicated index in this ResourceContainer
     */
    public Resource getResource(int index)
    {
        return getResources()[index];
    }

    /**
     * Gets the Resource with the indicated path.
     *
     * @param path The path of the Resource to retrieve
     * @return The Resource with the indicated path or null if
     * no such Resource exists.
     */
    public Resource getResource(String path)
    {
        // Leading and trailing slashes are stripped so the path is
        // resolved relative to this directory
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        if (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        if (!staysInside(path))
        {
            return null;
        }
        File file = new File(getFile(), path);
        Resource result = null;

        if (file.exists())
        {
            if (file.exists() && file.isFile())
            {
                result = new LocalFile(file);
            }
            else
            {
                result = new LocalDirectory(file);
            }
        }
        return result;
    }

    /**
     * Returns the number of Resources in this ResourceContainer.
     *
     * @return the number of Resources in this ResourceContainer.
     */
    public int getResourceCount()
    {
        return getResources().length;
    }

    /**
     * Returns an Enumeration of the Resource names in this
     * ResourceContainer.
     *
     * @return An <code>Enumeration</code> of the Resource names in this
     * ResourceContainer.
     */
    public Enumeration getResourceNames()
    {
        return new ResourceNameEnumeration(getResources());
    }

    /**
     * The Resources contained in the File underlying this LocalDirectory.
     *
     * @return The Resources contained in this LocalDirectory; an empty
     * array if the directory cannot be listed.
     */
    public Resource[] getResources()
    {
        String names[];
        File file;
        int count = 0;

        names = getFile().list();
        if (names != null)
        {
            count = names.length;
        }
        Resource[] members = new Resource[count];

        for (int i = 0; i < members.length; i++)
        {
            file = new File(getFile(), names[i]);
            if (file.isFile())
            {
                members[i] = new LocalFile(file);
            }
            else
            {
                members[i] = new LocalDirectory(file);
            }
        }
        return members;
    }

    /**
     * The size of this Resource.
     *
     * @return the size of this Resource.
     */
    public long getSize()
    {
        return getFile().length();
    }

    /**
     * Same as File.hashCode()
     */
    public int hashCode()
    {
        return getFile().hashCode();
    }

    /**
     * Indicates whether this Resource is readable.
     *
     * @return True if this Resource is readable and false otherwise.
     */
    public boolean isReadable()
    {
        return getFile().canRead();
    }

    /**
     * Indicates whether this Resource is writable.
     *
     * @return True if this Resource is writable and false otherwise.
     */
    public boolean isWritable()
    {
        return getFile().canWrite();
    }

    /**
     * Moves this Resource to the indicated new name.
     *
     * @param filename The new name for this Resource.
     * @exception IOException If the Resource cannot be moved to the new name.
     */
    public void renameTo(String filename) throws IOException
    {
        if (!getFile().renameTo(new File(filename)))
        {
            throw new IOException(RB.getString(this,
                                               "LocalDirectory.RenameFailed",
                                               filename));
        }
    }

    /**
     * Returns a String representation of the Resource; similar to
     * getName().
     *
     * @return The name of the File for this LocalDirectory.
     */
    public String toString()
    {
        return getFile().getName();
    }

} // LocalDirectory
