package cydarex.jrun.tools;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utilities for manipulating Jar archives (WARS,EJBs, etc). 
 */
public class JarUtils
{
    /**
     * private Constructor
     */
    private JarUtils()
    {
    }
    
    /**
     * Checks if a specific resource is contained within the given jar.
     * 
     * @param jar the jar to check
     * @param resourceName the resource to search for
     */
   public static boolean contains(File jar, String resourceName) throws IOException
   {
    // Only fis is closed. Closing it releases the file that ZipInputStream reads.
    FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(jar);

            ZipInputStream in = new ZipInputStream(fis);

            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                // The name must match exactly. It is slash-delimited and case-sensitive, for
                // example "WEB-INF/web.xml".
                if (entry.getName().equals(resourceName))
                    return true;
            }

            return false;
        }
        finally
        {
            if (fis != null)
            {
                    fis.close();
            }
        }
    }
   
    /**
     * Expands a Jar/zip file into a directories and files in the 
     * provided output directory. The provided jar must exist and the
     * provided directory will be created if needed. The directory
     * must be a directory (ie not a regular file).
     * 
     * @param jar the jar file to extract
     * @param dir the directory to extract into
     * @exception IOException on read/write errors or if the directory cannot be created
     */
    public static void expandJar(File jar, File dir)
        throws IOException
    {
        // A missing jar raises IllegalArgumentException, not IOException.
        if (! jar.exists() )
            throw new IllegalArgumentException(RB.getString(
                        JarUtils.class, "JarUtils.NoSuchJar", jar.getAbsolutePath()));
                        
        FileInputStream fis = new FileInputStream(jar);
        
        try
        {
            // This overload opened the stream, so it closes it. The stream overload leaves jIn
            // open.
            expandJar(fis, dir);
        }
        finally
        {
            fis.close();
        }
    }
    
    /**
     * Expands a Jar/zip stream into directories and files in the 
     * provided output directory. The provided directory will be created
     * if needed. The directory must be a directory (ie not a regular file).
     * 
     * @param jIn the jar stream to extract
     * @param dir the directory to extract into
     * @exception IOException on read/write errors or if a directory cannot be created
     */
    public static void expandJar(InputStream jIn, File dir)
        throws IOException
    {
        if ( ! dir.exists() )
        {
            if (! dir.mkdirs())
                throw new IOException( RB.getString( 
                            JarUtils.class, "JarUtils.DirCreateFailed", dir.getAbsolutePath()) );
        }
        else if (! dir.isDirectory()) //exists but isn't a directory
        {
            // An existing regular file at dir is rejected and not replaced.
            throw new IllegalArgumentException(RB.getString( 
                    JarUtils.class, "JarUtils.ExpectedDirectory",dir.getAbsolutePath()) );
        }
        
        String out = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as /out2 from passing as inside /out.
        String outPrefix = out.endsWith(File.separator) ? out : out + File.separator;
        byte[] buffer = new byte[1024];
        ZipInputStream in = new ZipInputStream(jIn);

        for ( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
        {
            String path = null;
            String entryName = entry.getName();
            
            // Replace all instances of "/" with the system's file separator since
            // ZipEntry names are slash-delimited
            path = out + File.separator + entryName.replace('/', File.separatorChar);

            // refuse entries that would resolve outside the target directory
            String canonicalEntry = new File(path).getCanonicalPath();
            // Canonicalizing resolves ".." and symbolic links. An entry like "../../etc/x"
            // resolves outside out and is rejected before anything is written.
            if (! canonicalEntry.equals(out) && ! canonicalEntry.startsWith(outPrefix))
                throw new IOException("Jar entry outside target directory: " + entryName);
            
            if (entry.isDirectory())
            { 
                //a regular file with the same name as this dir is an error
                File pathFile = new File(path);

                // An existing directory is accepted. A regular file at that path, or a failed
                // mkdirs, is an error.
                if ( pathFile.isFile() || (! pathFile.exists() && ! pathFile.mkdirs()) )
                {
                    throw new IOException( RB.getString( 
                        JarUtils.class, "JarUtils.DirCreateFailed", pathFile.getAbsolutePath()) );
                }   
            }
            else
            {
                //make sure the path up to this point exists before extracting since
                //most zip files don't include non-specified directories
                int lastIdx = path.lastIndexOf(File.separatorChar);

                // Zip files often omit directory entries, so the parent is created here.
                if ( lastIdx != -1 )
                {
                    File pathFile = new File(path.substring(0,lastIdx));

                    if (! pathFile.exists() && ! pathFile.mkdirs())
                        throw new IOException(RB.getString(
                                JarUtils.class, "JarUtils.DirCreateFailed",pathFile.getAbsolutePath()));
                }
            
                //extract the data                
                File jarFile = new File(path); 
                // An existing file at this path is overwritten.
                FileOutputStream fos = new FileOutputStream(jarFile);
                
                try
                {
                    // read returns -1 at the end of the current entry, not the end of the archive.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    {
                        fos.write(buffer,0,n);
                    }
                }
                finally
                {
                    fos.close();
                }
            }
            
            // Advances past any unread data before the next getNextEntry.
            in.closeEntry();
        }
    }
}
