/*
 * A URLConnection that looks up the URL's file part in the global name space and, when it finds a
 * Resource, reports that resource's length, MIME type, modification time and streams. connect runs
 * the lookup at most once, checking the flag again inside the lock. Each getter calls doConnect
 * first, so callers need not connect themselves, and a failed lookup shows up as -1, null or an
 * IOException.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.Resource;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;

public class JRunURLConnection extends URLConnection {
    private Resource _resource;
    private boolean _connected;
    private ServletContext context;

    public JRunURLConnection(URL url) {
        super(url);
    }

    public void connect() throws IOException {
        if (! _connected) {
            synchronized (this) {
                if (! _connected) {
                    String name = getURL().getFile();
                    GlobalNameSpace globalname = GlobalNameSpace.getNameSpace();
                    Object obj = globalname.resolveName(name);
                    // A name bound to a non-Resource leaves _resource null but still marks the
                    // connection as connected, so the lookup is not retried.
                    if (obj != null && obj instanceof Resource) {            
                        _resource  = (Resource)obj;
                    }
    
                    _connected = true;
                }
            }
        }
    }
    
    /**
     * An IOException from connect is dropped here; the getters detect failure through a null
     * _resource.
     */
    private void doConnect() {
        try {
            if (! _connected)  {
                connect();
            }
        }
        catch (IOException e) {
        }
    }
    
    public int getContentLength() {
        doConnect();
        if (_resource == null) return -1;
        else return (int)_resource.getSize();
    }
    
    public String getContentType() {
        
        doConnect();
        if (_resource == null) return null;
        
        // The MIME type comes from the servlet context that owns the path.
        String name = getURL().getFile();
        return getServletContext().getMimeType(name);
    }
    
    public InputStream getInputStream() throws IOException {
        
        doConnect();
        if (_resource == null) throw new IOException(RB.getString(this, "JRunURLConnection.FailedToConnect"));
        else return _resource.getInputStream();        
    }
    
    public long getLastModified() {
        doConnect();
        if (_resource == null) return -1;
        
        return _resource.getLastModified();
    }
    
    public OutputStream getOutputStream() throws IOException {
        doConnect();
        if (_resource == null) throw new IOException(RB.getString(this, "JRunURLConnection.FailedToConnect"));
        else return _resource.getOutputStream();        
    }
    
    /**
     * Takes the first two path segments as the context name, e.g. /server1/ctx/page.jsp gives
     * /server1/ctx, and caches the resolved context.
     */
    private ServletContext getServletContext() {
        if (context == null) {
            String name = getURL().getFile();
            int start = name.indexOf('/', 1);
            int end = name.indexOf('/', start + 1);
            name = name.substring(0, end);
            context = (ServletContext)GlobalNameSpace.getNameSpace().resolveName(name);
        }
        return context;
    }

    public Resource getTargetResource() {
	return _resource;
    }

}
