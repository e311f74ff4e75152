package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the bytecode of classes the interceptor claims from its own classpath search, passes it
 * through the interceptor and defines the result. Unclaimed classes are delegated to the system
 * class loader.
 */
public class InterceptClassLoader extends ClassLoader {
 
    InterceptInterface interceptor;
    /**
     * classes which have already been loaded
     */
    Hashtable classes = new Hashtable();
    /**
     * prepended classpath
     */
    String prependCP = "";
    /**
     * appended classpath
     */
    String appendCP = "";

	/**
	 * InterceptClassLoader constructor comment.
	 */
	public InterceptClassLoader(InterceptInterface interceptor) {
		this(interceptor, null, null);
	}
    /**
     * InterceptClassLoader constructor comment.
     */
    public InterceptClassLoader(InterceptInterface interceptor, String prependClasspath, String appendClasspath) {
        this.interceptor = interceptor;
        prependClasspath(prependClasspath);
        appendClasspath(appendClasspath);
    }
   /**
     * append classpath entries on existing classpathes, paths
     * separate by System::path.separator
     */
    public void appendClasspath(String classpath)
    {
        if (classpath != null) {
            // Add a ; if needed
            String pathSeparator = getPathSeparator();
            if ( pathSeparator == null ) pathSeparator = ";";
    
            // A leading separator keeps this from running into the previous text when
            // concatenated.
            if (!classpath.startsWith(pathSeparator))
                classpath = pathSeparator + classpath;
        
            // Append to end
            this.appendCP = this.appendCP + classpath;
        }
    } // appendClasspath(String)   
    /**
	 * Returns the path delimiter for this platform.
	 */
	 public static String getPathSeparator() {
	 	// The separator is ";" on Windows and ":" on Unix-like systems; ";" is used if the
	 	// property is absent.
	 	String result = System.getProperty("path.separator");
	 	if ( result == null ) result = ";";
	 	return result;
	 }


    /**
     * Load a class, optionally loading referenced classes if resolve = true.
     * @param name the class name.
     * @param resolve true = load referenced classes.  false = Don't; it's already done.
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        byte[] b = null;
        // A class this loader has already defined must be returned here, because defining the same
        // name twice in one loader throws a LinkageError.
        Class c = findLoadedClass(name);	// has it already been loaded?
        if (c == null) {
	        // classes that are loaded by this classloader may have already
	        // been loaded. Check here first
	        if ( interceptor.isLoadedByInterceptor(name)) {
	        	c = (Class)classes.get(name);
	        	if ( c == null ) {
		            b = readClass(name);
	        	}
	        }
	        // Both are null when the interceptor does not claim the name, or when the class file
	        // was found on no classpath entry.
	        if ( c == null && b == null ) {
	        	// look for it on the system
	        	try { 
	        		c = findSystemClass(name); 
	        	}catch (Exception e) {
	        	}
	        } else {
	        	// call the transformer on this class
	        	try {
	        		// A null result from the interceptor means it declined the class, so the
	        		// system loader is tried instead.
	        		b = interceptor.modifyLoadedClass(name, b);
	        		if ( b == null ) {
						// filter didn't find anything. Check the system
						try {
							c = findSystemClass(name);
						} catch (Exception e) {
						}
	        		}
	        	}catch (Exception e) {
	        		// send out the stack trace
	        		e.printStackTrace();
	        	}
	        	if ( b != null ) {
		            c = defineClass(name, b, 0, b.length);
		            if (c == null) throw new ClassNotFoundException(name);
		            
		            // make an entry in the cache for this class
		            classes.put(name, c);
		            
					// call the interceptor to signify that a class has been loaded
					if ( interceptor != null ) interceptor.classLoaded(name, c);
	        	}
	        }
        }
        // c stays null when the system lookup failed, since that exception is swallowed here.
        if (c == null) throw new ClassNotFoundException(name);
        if (resolve) resolveClass(c);
        return c;
    }
    /**
     * Opens and reads a resource from classpath
     */
    protected byte[] openResource(String resname) throws Exception 
    {
        byte[] bytecode = null;

        String sep = getPathSeparator();

        String classpathProp = System.getProperty("java.class.path");
        String bootclasspathProp = System.getProperty("sun.boot.class.path");

        if(bootclasspathProp != null)
           classpathProp += sep + bootclasspathProp;

        // Entries are searched in this order: prepended entries, java.class.path, the boot class
        // path, then appended entries. The first entry that yields the resource wins. Prepended
        // text ends with the separator and appended text starts with it, so prepend "a", class
        // path "b" and append "c" join as "a;b;c".
        String classpath = prependCP + classpathProp + appendCP;

        int index = 0, eol = classpath.indexOf(sep);
        String path = "";

        /* e.g. for C: \foo;c:\bar.zip;\tmp */

        while(true) 
        {
            // The last entry has no trailing separator, so eol is -1 and the rest of the string is
            // taken.
            if(eol == -1)
                path = classpath.substring(index);
            else
                path = classpath.substring(index, eol);
 
            bytecode = openResource(resname, path);

            if(bytecode != null || eol == -1)
                break;

            index = eol + 1;

            eol = classpath.indexOf(sep, index);
        }

        return bytecode;
    }
    /**
     * Reads a resource from classpathEntry: the classpathEntry may either be a
     * directory or a ZIP/JAR archive file
     */
    protected byte[] openResource(String resname, String classpathEntry) throws Exception 
    {
        byte[] resource = null;
        String path = classpathEntry;

        if((new File(path)).isFile()) 
        {
            resource = openResourceFromJar(resname, classpathEntry);
        } 
        else
        {
            // For example, "classes" and "a/B.class" become "classes/a/B.class".
            if(!path.endsWith("\\") && !path.endsWith("/"))
                path += "/";

            path += resname;

            File file = new File(path);

            if(file.exists() && file.isFile())
            {
                InputStream fstream = new FileInputStream(file);

                int size = (int)file.length(), offset = 0;

                resource = new byte[size];

                int ret = 0;

                // read may return fewer bytes than asked, so keep reading until size bytes are in.
                // A result of 0 or less means the stream ended early.
                while(offset < size)
                {
                    ret = fstream.read(resource, offset, size-offset);

                    if(ret <= 0)
                    {
                        String msg= RB.getString(this,
                                        "InterceptClassLoader.ReadError", resname);
                        throw new Exception(msg);
                    }

                    offset += ret;
                }

                fstream.close();
            }
        }
        
        return resource;
    }
    /**
     * Opens and reads the resource from jarFileName
     *
     * @param resName Name of resource to extract, i.e. "java/lang/String.class"
     * @param jarFileName Filename of the jarFile to extract from
     */
    protected byte[] openResourceFromJar(String resName, String jarFileName) 
        throws Exception 
    {
        byte[] resource = null;
        File jarFile = new File(jarFileName);
        ZipFile zipFile = null;

        if(jarFile.exists() && jarFile.isFile()) 
        {
            zipFile = new ZipFile(jarFile);

            ZipEntry ze = zipFile.getEntry(resName);

            if(ze != null) 
            {
                InputStream stream = zipFile.getInputStream(ze);

                int size = (int)ze.getSize(), offset = 0;

                resource = new byte[size];

                int ret = 0;

                while(offset < size)
                {
                    ret = stream.read(resource, offset, size-offset);

                    if(ret <= 0)
                    {
                        String msg = RB.getString(this,
                                        "InterceptClassLoader.ReadError", resName);
                        throw new Exception(msg);
                    }

                    offset += ret;
                }

                stream.close();
            }
        }

        // Closing happens only on the normal path; an exception thrown above leaves the archive
        // open.
        if(zipFile != null)
           zipFile.close();

        return resource;
    }	
    /**
     * Prepend classpath entries on existing classpathes, paths
     * separate by System::path.separator
     */
    public void prependClasspath(String classpath) 
    {
        if (classpath != null) {
    		String sep = getPathSeparator();
            // Add a ; if needed
            if (!classpath.endsWith(sep))
                classpath += sep;
    
            // Prepend
            prependCP = classpath + prependCP;
        }
    } // prependClasspath(String)    
    /**
	 * Read in a class from the repository
	 */
	public byte[] readClass(String cname) {
		// For example, "a.b.C" becomes "a/b/C.class". Returns null if the file is not found or a
		// read fails; the failure's stack trace is printed.
		String cfilename = cname.replace('.', '/')+".class";
		byte[] data = null;
		try {
			data = openResource(cfilename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
