package cydarex.jrun.resource;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ResourceContainer representing the contents of a jar.
 *
 */
public class JarResource extends AbstractResourceContainer
{
    /**
     * Default extensions for jars.
     */
    private static final String[] DEFAULT_SUFFIXES = {"jar"};

    /**
     * This JarResource's jar file.
     */
    private Resource _jar;

    /**
     * Whether JarResources can be created from the jars contained in this JarResource.
     */
    private boolean _browseJars = true;

    /**
     * The endings used to determine whether a zip entry is a jar.
     */
    private String[] _jarSuffixes;

    /**
     * Creates an instance of a JarResource using the indicated Resource as the jar to represent.
     *
     * @param jar The jar file for this JarResource
     */
    public JarResource(Resource jar)
    {
        this(jar, LogManager.getLogger(), true);
    }

    /**
     * Creates an instance of a JarResource using the indicated Resource as the jar to represent.
     *
     * @param jar The jar file for this JarResource
     * @param log The Log for this JarResource
     * @param browseJars If true, JarResources can be created from the jars contained in this JarResource
     */
    public JarResource(Resource jar, Logger log, boolean browseJars)
    {
        this(jar, log, browseJars, DEFAULT_SUFFIXES);
    }

    /**
     * Creates an instance of a JarResource using the indicated Resource as the jar to represent.
     *
     * @param jar The jar file for this JarResource
     * @param log The Log for this JarResource
     * @param browseJars If true, JarResources can be created from the jars contained in this JarResource
     * @param jarSuffixes The list of endings to use for determining whether a zip entry is a jar
     */
    public JarResource(Resource jar, Logger log, boolean browseJars, String[] jarSuffixes)
    {
        _browseJars = browseJars;
        _jar = jar;
        _jarSuffixes = jarSuffixes;
        loadDirectories(log);
    }

    /**
     * Creates an instance of a JarResource using the indicated Resource as the jar to represent
     *
     * @param jar The jar file for this JarResource
     * @param browseJars If true, JarResources can be created from the jars contained in this JarResource
     */
    public JarResource(Resource jar, boolean browseJars)
    {
        this(jar, LogManager.getLogger(), browseJars);
    }

    /**
     * Creates an instance of a JarResource using the indicated Resource as the jar to represent
     *
     * @param jar The jar file for this JarResource
     * @param browseJars If true, JarResources can be created from the jars contained in this JarResource
     * @param jarSuffixes The list of file endings for determining whether a zip entry is a jar
     */
    public JarResource(Resource jar, boolean browseJars, String[] jarSuffixes)
    {
        this(jar, LogManager.getLogger(), browseJars, jarSuffixes);
    }

    /**
     * Adds the indicated ZipEntry as a Resource in this JarResource.
     *
     * @param zipEntry The ZipEntry to add
     */
    void addResource(ZipEntry zipEntry)
    {
        String fullPath = zipEntry.getName();
        StringTokenizer st;
        Resource resource;
        AbstractResourceContainer parent;
        String name;

        // Trim trailing delimiters
        if (fullPath.endsWith("/"))
        {
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }

        st = new StringTokenizer(fullPath, "/");
        parent = this;
        while (st.countTokens() > 1)
        {
            name = st.nextToken();
            AbstractResourceContainer container = (AbstractResourceContainer)parent.getResource(name);
            if (container == null)
            {
                container = new DefaultResourceContainer(name);
                parent.addResource(container);
            }
            parent = container;

        } // while more than 1 token

        // skip the last name; the entry's resource derives its own name
        st.nextToken();

        if (zipEntry.isDirectory())
        {
            resource = new JarEntryDir(zipEntry, this);
        }
        else
        {
            resource = new JarEntryResource(zipEntry, this);

            // Recursively browse jars
            if (isJarBrowsingEnabled()
                && isJar(resource.getName()))
            {
                resource = new JarResource(resource, true, _jarSuffixes);
            }

        } // if it's a directory

        parent.addResource(resource);

    } // addResource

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
        return (getZipEntry(name) != null);
    }

    /**
     * Creates the Resource with the indicated name as a child of this
     * ResourceContainer.  Always throws an IOException since JarResources are not writable.
     *
     * @param name The name of the Resource to create.
     * @return Never returns normally
     * @exception IOException Always
     */
    public Resource createResource(String name) throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Creates the ResourceContainer with the indicated name as a
     * child of this ResourceContainer.  Always throws an IOException since JarResources are not writable.
     *
     * @param name The name of the ResourceContainer to create.
     * @return Never returns normally
     * @exception IOException Always
     */
    public ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Deletes this Resource.  Always throws an IOException since jar files are not writable.
     *
     * @exception IOException Always
     */
    public void delete() throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Dumps this jar's contents to System.out for debugging
     */
    public void dump()
    {
        dumpResource(this);
    }

    /**
     * Dumps the indicated Resource to System.out for debugging.
     *
     * @param resource The resource to dump.
     */
    public static void dumpResource(Resource resource)
    {
        Resource[] resources;
        if (resource instanceof JarEntryResource)
        {
            System.out.println(
                ((JarEntryResource)resource).getBytes().length
                + ":" + resource);
        }
        else
        {
            System.out.println(resource);
        }
        if (resource instanceof ResourceContainer)
        {
            resources = ((ResourceContainer)resource).getResources();
            for (int i = 0; i < resources.length; i++)
            {
                dumpResource(resources[i]);
            }
        }
    }

    /**
     * Indicates whether this object references a valid Resource.
     *
     * @return True if this Resource references a valid resource and
     * false otherwise.
     */
    public boolean exists()
    {
        return _jar.exists();
    }

    /**
     * Returns the bytes for the named entry as a byte array.
     *
     * @param entryName The name of the entry for which to get bytes
     * @return The bytes for the indicated entry as a byte array
     */
    byte[] getBytes(String entryName)
    {
        byte buffer[];
        int len;
        InputStream in;
        try
        {
            in = getInputStream();

            ZipInputStream zip = new ZipInputStream(in);

            for (ZipEntry entry = zip.getNextEntry();
                 entry != null;
                 entry = zip.getNextEntry())
            {
                if (entry.getName().equals(entryName))
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    buffer = new byte[255];
                    len = zip.read(buffer);
                    while (len != -1)
                    {
                        out.write(buffer, 0, len);
                        len = zip.read(buffer);
                    }
                    zip.close();
                    return out.toByteArray();
                }
            }
            throw new RuntimeException(
                RB.getString(this, "JarResource.NoEntry", entryName));
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an input stream to the contents of this JarResource's jar Resource.
     *
     * @return An <code>InputStream</code> to the contents of this Resource
     * @exception IOException If and only if an InputStream to this
     * jar cannot be opened.
     */
    public InputStream getInputStream() throws IOException
    {
        return _jar.getInputStream();
    }

    /**
     * The jar Resource that is the basis for this JarResource.
     *
     * @return This JarResource's jar Resource.
     */
    public Resource getJarResource()
    {
        return _jar;
    }

    /**
     * The last time the contents of this Resource was modified.
     *
     * @return the last time the contents of this Resource was modified.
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
        return _jar.getName();
    }

    /**
     * Returns an output stream to the contents of this JarResource's jar Resource.
     *
     * @return An OutputStream to this JarResource's jar.
     * @exception IOException If and only if an OutputStream to the
     * jar cannot be opened.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return _jar.getOutputStream();
    }

    /**
     * Returns the absolute pathname of this Resource in the semantics
     * of the underlying operating system.
     *
     * @return the absolute pathname of this Resource's jar.
     */
    public String getRealPath()
    {
        return _jar.getRealPath();
    }

    /**
     * Returns the real path of an object relative to this Resource.
     *
     * @param path The path to translate.
     * @return The real path.
     */
    public String getRealPath(String path)
    {
        return getRealPath();
    }

    /**
     * The size of this objects jar.
     *
     * @return The size of this resources jar.
     */
    public long getSize()
    {
        return _jar.getSize();
    }

    /**
     * Returns an entry with the indicated name.
     *
     * @param entryName The name of the entry.
     * @return The entry if it exists and null if it does not.
     */
    ZipEntry getZipEntry(String entryName)
    {
        ZipEntry entry = null;
        try
        {
            InputStream in = getInputStream();
            ZipInputStream zip = new ZipInputStream(in);
            for (entry = zip.getNextEntry();
                 entry != null;
                 entry = zip.getNextEntry())
            {
                if (entry.getName().equals(entryName))
                {
                    zip.close();
                    return entry;
                }
            }

            zip.close();
            return null;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return null;

    }

    /**
     * Indicates whether the given file is a jar.
     *
     * @param file The file to test
     * @return True if file is a jar and false otherwise
     */
    private boolean isJar(String file)
    {
        for (int i = 0; i < _jarSuffixes.length; i++)
        {
            if (file.endsWith(_jarSuffixes[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether this JarResource will browse into the jars it contains.
     *
     * @return True if jars in this jars will be represented
     * by JarResources; false if they will be represented only be Resources.
     */
    public boolean isJarBrowsingEnabled()
    {
        return _browseJars;
    }

    /**
     * Indicates whether this resource is readable.
     *
     * @return True if this resource is readable and false otherwise.
     */
    public boolean isReadable()
    {
        return _jar.isReadable();
    }

    /**
     * Indicates whether this resource is writable.
     *
     * @return True if this resource is writable and false otherwise.
     */
    public boolean isWritable()
    {
        return _jar.isWritable();
    }

    /**
     * Loads all directories (and files) from a jar into this JarResource.
     *
     * @param log The log to use if an IOException occurs
     */
    void loadDirectories(Logger log)
    {
        try
        {
            InputStream in = getInputStream();
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry = zip.getNextEntry();
                 entry != null;
                 entry = zip.getNextEntry())
            {
                addResource(entry);
            }
            zip.close();
        }
        catch (IOException ioe)
        {
            log.logError(RB.getString(this, "JarResource.ErrorLoadingDir"),
                         ioe);
        }
    }

    /**
     * For debugging.
     *
     * @param args The jar to dump to System.out
     */
    public static void main(String[] args)
    {
        dumpResource(new JarResource(new LocalFile(new File(args[0]))));
    }

    /**
     * Move this Resource to the indicated new name.  Always throws an IOException since jar Resources cannot be renamed.
     *
     * @param name The new name of this Resource.
     * @exception IOException Always
     */
    public void renameTo(String name) throws IOException
    {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

}
