/*
 * Keeps each session as its own file in one directory, with the file name built from the session
 * id. init must run first: it reads the "path" property, normalizes it and creates the directory
 * if needed, and every later file name is built from that path. store copies a stream into the
 * file, retrieve opens that file for reading, and remove deletes it.
 */
package cydarex.jrun.session;

import cydarex.jrun.LogManager;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class manages storage of session information to the file system.
 *
 */
public class FileSessionStorage implements SessionStorage {
    /**
     * Directory prefix set by init; it always ends in a slash, so getFilename can append the file
     * name directly.
     */
    String path;
    
    public void destroy() {
    }
    
    protected String getFilename(String id) {
        // With path "./" and id "abc", the result is "./jrun-session-abc.ser".
        return path + "jrun-session-" + id + ".ser";
    }
    
    public void init(OrderedProperties props) throws IOException {
        path = props.getProperty("path");
        if (path == null) {
            path = ".";
        }
        
        // Backslashes become slashes and a trailing slash is added, so "C:\data" becomes
        // "C:/data/".
        path = path.replace('\\', '/');
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException(RB.getString(this,"FileSessionStorage.ErrorCreatingPath", path));
            }
            LogManager.getLogger().logInfo(RB.getString(this,"FileSessionStorage.PathCreated", path));
        }
        // This also rejects a path that already exists but names a regular file.
        if (!dir.isDirectory()) {
            throw new IOException(RB.getString(this,"FileSessionStorage.PathNotADirectory", path));
        }
    }
    
    public void remove(String sessionID) throws IOException {
        String filename = getFilename(sessionID);
        (new File(filename)).delete();
    }
    
    public InputStream retrieve(String id) throws IOException {
        String filename = getFilename(id);
        // Throws if no file exists for the id; the caller must close the returned stream.
        InputStream in = new FileInputStream(filename);
        return in;
    }
    
    public void store(String id, InputStream in, int size) throws IOException {
        String filename = getFilename(id);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            byte[] buf = new byte[2048];
            // Copies in chunks of up to 2048 bytes while counting down size, and stops early when
            // the input reports no more data.
            while (size > 0) {
                int num = in.read(buf, 0, buf.length);
                if (num <= 0) {
                    break;
                }
                
                out.write(buf, 0, num);
                size -= num;
            }
        } finally {
            if (out != null) {
                try {
                    // A failure while closing is ignored.
                    out.close();
                } catch (Exception e) {}
            }
        }
    }
}
