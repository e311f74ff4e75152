package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**
 * A resource for each zip entry.
 *
 */
class JarEntryResource implements Resource
{
    private JarResource _jar;
    private ZipEntry _entry;
    private String _name, _path;
    private byte _bytes[];

    /**
     * Creates an instance of a JarEntryResource
     *
     * @param zipEntry The ZipEntry for this Resource
     * @param jarResource The jar to which this jar Resource belongs
     */
    JarEntryResource(ZipEntry zipEntry, JarResource jarResource)
    {
        _jar = jarResource;
        _entry = zipEntry;
        _path = zipEntry.getName();
        if (_path.endsWith("/"))
            _path = _path.substring(0, _path.length() - 1);
        int lastSlash = _path.lastIndexOf("/");
        if (lastSlash == -1)
            _name = _path;
        else
            _name = _path.substring(lastSlash + 1);
    }

    /**
     * Deleting a jar entry is not supported.
     *
     * @exception IOException Always
     */
    public void delete() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * @return true
     */
    public boolean exists()
    {
        return true;
    }

    /**
     * Returns this Resource's bytes as a byte array
     */
    byte[] getBytes()
    {
        if (_bytes == null)
        {
        synchronized(this)
        {
            if (_bytes == null)
                _bytes = _jar.getBytes(_path);
        }
        }
        return _bytes;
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
        return new ByteArrayInputStream(getBytes());
    }

    /**
     * The last time the contents of this Resource was modified.
     *
     * @return the last time the contents of this Resource was
     * modified.
     */
    public long getLastModified()
    {
        return _jar.getLastModified();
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
     * Jar entries are not writable.
     *
     * @return Never returns normally
     * @exception IOException Always because jar Resources are not writable
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Returns the real path of the jar followed by ":" and the path of
     * this entry within the jar.
     *
     * @return the real path of this Resource.
     */
    public String getRealPath()
    {
        return _jar.getRealPath() + ":" + _path;
    }

    /**
     * The size of this Resource's contents.
     *
     * @return The size of this Resource.
     */
    public long getSize()
    {
        return getBytes().length;
    }

    /**
     * Returns this Resource's ZipEntry
     */
    ZipEntry getZipEntry()
    {
        return _jar.getZipEntry(_path);
    }

    /**
     * @return True
     */
    public boolean isReadable()
    {
        return true;
    }

    /**
     * @return False
     */
    public boolean isWritable()
    {
        return false;
    }

    /**
     * Renaming a jar entry is not supported.
     *
     * @param name The new name for this Resource.
     * @exception IOException Always
     */
    public void renameTo(String name) throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Returns a String representation of the Resource; similar to
     * getName().
     *
     * @return This Resource's name.
     */
    public String toString()
    {
        return getName();
    }

}
