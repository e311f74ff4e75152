package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * implementation of Resource for local File instances.
 *
 */
public class LocalFile implements Resource
{
    private static final long CACHE_INTERVAL = 500L;

    private long _lastModifiedCached, _lastModifiedCheckTime;

    /**
     * The File for this Resource
     */
    private File _file;

    /**
     * Creates an instance of a LocalFile using the indicated File to
     * support this Resource.
     *
     * @param file The file to use as a base for this Resource.
     */
    public LocalFile(File file)
    {
        _file = file;
    }

    /**
     * Deletes this Resource.
     *
     * @exception IOException If and only if this Resource cannot be deleted.
     */
    public void delete() throws IOException
    {
        if (!_file.delete())
        {
            throw new IOException(RB.getString(this, "LocalFile.DeleteFailed"));
        }
    }

    /**
     * Compares this LocalFile with the given LocalFile.
     *
     * @return True if the given object is a LocalFile whose
     * underlying File is the same File as in this LocalFile and
     * false otherwise.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof LocalFile)
        {
            return ((LocalFile)obj).getFile().equals(getFile());
        }
        return false;
    }

    /**
     * Indicates whether this object references a valid Resource
     *
     * @return True if this Resource references a valid resource and
     * false otherwise.
     */
    public boolean exists()
    {
        return _file.exists();
    }

    /**
     * Returns the underlying File for this Resource.
     *
     * @return the underlying File for this Resource.
     */
    File getFile()
    {
        return _file;
    }

    /**
     * Returns an input stream to the contents of this Resource.
     *
     * @return an <code>InputStream</code> to the contents of this Resource.
     * @exception IOException If and only if an input stream cannot be opened for the
     * contents of this Resource.
     */
    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(_file);
    }

    /**
     * The last time the contents of this Resource were modified.
     *
     * @return The last time the contents of this Resource was modified.
     */
    public long getLastModified()
    {
        return _file.lastModified();
    }

    /**
     * Returns the name of this Resource.
     *
     * @return the name of this Resource.
     */
    public String getName()
    {
        return _file.getName();
    }

    /**
     * Returns an output stream to the contents of this Resource.
     *
     * @return an <code>OutputStream</code> to the contents of this Resource.
     * @exception IOException If and only if an output stream cannot be opened for the
     * contents of this Resource.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return new FileOutputStream(_file);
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
            return _file.getCanonicalPath();
        }
        catch (IOException ioe)
        {
            return _file.getAbsolutePath();
        }
    }

    /**
     * The size of this Resource.
     *
     * @return The size of this Resource.
     */
    public long getSize()
    {
        return _file.length();
    }

    /**
     * Return the hash code of the underlying File.
     */
    public int hashCode()
    {
        return _file.hashCode();
    }

    /**
     * Indicates whether this Resource is readable.
     *
     * @return True if this Resource is readable and false otherwise.
     */
    public boolean isReadable()
    {
        return _file.canRead();
    }
    /**
     * Indicates whether this Resource is writable.
     *
     * @return True if this Resource is writable and false otherwise.
     */
    public boolean isWritable()
    {
        return _file.canWrite();
    }

    /**
     * Moves this Resource to the indicated new name.
     *
     * @param filename The new name for this Resource.
     * @exception IOException If and only if the Resource cannot be
     * moved to the new name.
     */
    public void renameTo(String filename) throws IOException
    {
        if (!_file.renameTo(new File(filename)))
        {
            throw new IOException(RB.getString(this,
                                               "LocalFile.RenameFailed",
                                               filename));
        }
    }

    /**
     * Returns a String representation of the Resource; similar to
     * getName().
     *
     * @return This Resource's name.
     */
    public String toString()
    {
        return _file.getName();
    }

}
