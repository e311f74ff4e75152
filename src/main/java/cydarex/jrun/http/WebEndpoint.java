/*
 * Serves servlet requests over one HTTP connection and can be reused across keep-alive requests
 * and sockets. readRequest reads the header block in one-second waits up to the configured timeout
 * and parses the request line and headers. It then limits the WebInputStream so body reads stop at
 * the content length. setStatus writes an HTTP/1.0 status line with Server and Date headers,
 * addHeader writes further headers, and the first getOutputStream call writes the blank line that
 * ends them. close flushes, drains any unread body, keeps the socket only for keep-alive and
 * clears the per-request state. An IOException while writing headers is stored and thrown later
 * from getOutputStream.
 */
package cydarex.jrun.http;

import cydarex.jrun.Logger;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.servlet.JvmContext;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.ObjectArrayEnumeration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;

/**
 * Web Endpoint for HTTP connections 
 */
public class WebEndpoint extends ServletConnection implements Runnable {
    private WebService ws;
    private Socket socket;
    /**
     * Starts false; only setKeepalive sets it true, and a non-keep-alive request, a Connection
     * header other than keep-alive, or any write or flush failure clears it.
     */
    private boolean keepAlive;
    private boolean haveRequest;
    private String uri;
    private String query;
    private String method;
    private String protocol;
    /**
     * First IOException hit while writing the status line or headers; it is thrown from
     * getOutputStream and cleared by close and setSocket.
     */
    private IOException delayedEx;
    /**
     * Whether the blank line ending the response headers has been written.
     */
    private boolean committed;
    private MultiKeyContainer headersIn;
    private JvmContext context;
    private WebInputStream webIn;
    private int timeout;
    private byte[] header;
    // bytes of a request header read before a read timed out, which readHeader goes on from
    private int partial;
    private String serverName;
    /**
     * The trailing space lets the status code follow directly, as in "HTTP/1.0 200 OK".
     */
    private static byte[] HTTP10 = {(byte)'H', (byte)'T', (byte)'T', (byte)'P', (byte)'/', (byte)'1', (byte)'.', (byte)'0', (byte)' '};
    private Logger logger;    
    
    public WebEndpoint (WebService ws, Socket s, int timeout) throws IOException
    {
        super(ws.getMetricsManager(), ws.getInputMetricIndex(),
              ws.getOutputMetricIndex());
        this.ws = ws;
        logger = ws.getLogger();
        context = (JvmContext)ws.getServletContext();
        headersIn = new NoCaseContainer();
        webIn = new WebInputStream(logger);
        setInputStream(webIn);
        setSocket(s);
        // Initial header buffer size; readHeader doubles it whenever a header block fills it.
        header = new byte[400];
        this.timeout = timeout;
    }
    
    /**
     * Rewrites a Connection header to match keepAlive: with keepAlive on, "keep-alive" passes
     * through, while "close" turns keepAlive off and is sent as "close". With keepAlive off, every
     * value, even "keep-alive", is sent as "close".
     */
    public void addHeader (String name, String value)
    {
        if ((name == "Connection") || name.equalsIgnoreCase("Connection"))
        {
            if (!value.equalsIgnoreCase("keep-alive"))
                keepAlive = false;

            if (!keepAlive)
                value = "close";
        }

        // After one failure later headers are dropped, and the stored exception surfaces from
        // getOutputStream.
        if (delayedEx == null)
        {
            try
            {
                // Uses the superclass stream so that writing a header does not trigger the
                // header-ending blank line that this class's getOutputStream adds.
                ServletOutputStream os = super.getOutputStream();
                os.print(name);
                os.write(COLON);
                os.println(value);
            }
            catch (IOException ioe)
            {
                delayedEx = ioe;
                keepAlive = false;
            }
        }
    }
    
    /**
     * Flushing through getOutputStream also ends the headers if nothing was committed yet, and
     * rethrows a stored header error. When the request declared a positive length, the unread body
     * is skipped so a kept-alive socket starts at the next request. Any IOException here drops
     * keep-alive.
     */
    public void close() throws IOException
    {
        try
        {
            getOutputStream().flush();
            if (getContentLength() > 0)
                webIn.readRemaining();
        }
        catch (IOException e)
        {
            keepAlive = false;
        }
        finally
        {
            // The socket is closed and forgotten only when the connection is not kept alive; the
            // per-request flags are reset in every case.
            if (!keepAlive)
            {
                if (socket != null)
                {
                    socket.close();
                }
                socket = null;
            }
            super.close();
            haveRequest = false;
            committed = false;
            delayedEx = null;
        }
    }
    
    public String getAuthType ()
    {
        return null;
    }
    
    public String getHeader (String name)
    {
        return (String)headersIn.get(name);
    }
    
    public Enumeration getHeaderNames ()
    {
        return headersIn.keys();
    }
    
    /**
     * Never returns null: an absent header gives an empty enumeration.
     */
    public Enumeration getHeaders (String name)
    {
        String[] arr = headersIn.getAll(name);
        if (arr != null)
        {
            return new ObjectArrayEnumeration(arr);
        }
        else
        {
            return new ObjectArrayEnumeration(new String[0]);
        }        
    }
    
    public String getMethod()
    {
        return method;
    }
    
    /**
     * The first call writes the blank line that ends the response headers and marks the response
     * committed; later calls just return the stream.
     */
    public ServletOutputStream getOutputStream() throws IOException
    {
        if (delayedEx != null)
        {
            throw delayedEx;
        }
        
        ServletOutputStream os = super.getOutputStream();
        if (!committed)
        {
            os.println();
            committed = true;
        }
        return os;
    }
    
    public String getProtocol()
    {
        return protocol;
    }
    
    public String getQueryString()
    {
        return query;
    }
    
    public String getRemoteAddr ()
    {
        return socket.getInetAddress().getHostAddress();
    }
    
    public String getRemoteHost ()
    {
        return socket.getInetAddress().getHostName();
    }
    
    public String getRemoteUser ()
    {
        return null;
    }
    
    public String getRequestURI()
    {
        return uri;
    }
    
    public String getScheme ()
    {
        return "http";
    }
    
    /**
     * Cached for the endpoint's life; setSocket does not clear it.
     */
    public String getServerName ()
    {
        if (serverName == null)
        {
            serverName = socket.getLocalAddress().getHostName();
        }
        return serverName;
    }
    
    public int getServerPort ()
    {
        return socket.getLocalPort();
    }
    
    Socket getSocket()
    {
        return socket;
    }
    
    /**
     * Maps a path to a file system path by the longest matching prefix in ws.vpaths, using the
     * rpaths entry at the same index plus the rest of the path. With vpaths "/" and "/docs" mapped
     * to "/var/www" and "/srv/docs", "/docs/a.html" matches both, and the longer prefix gives
     * "/srv/docs/a.html". Ties go to the earlier entry, no match gives null, and a null path
     * counts as "/".
     */
    public String getWebserverRealPath (String pathInfo)
    {
        int maxlen = 0;
        String retval = null;
        
        if (pathInfo == null)
            pathInfo = "/";
        
        for (int j = 0; j<ws.vpaths.size(); j++)
        {
            String p = ((String)ws.vpaths.elementAt(j));
            if ((p.length() > maxlen) && (pathInfo.startsWith(p)))
            {
                maxlen = p.length();
                retval =
                    (String)ws.rpaths.elementAt(j) + pathInfo.substring(maxlen);
            }
        }
        
        if (retval != null)
        {
            try
            {
                // If canonicalizing fails, the error is logged and the uncanonical path is
                // returned.
                retval = new File(retval).getCanonicalPath();   
            }
            catch (IOException ioe)
            {
                if (ws.getLogger().isErrorEnabled())
                {
                    ws.getLogger().logError(retval, ioe);
                }
            }
        }
        return retval;
    }
    
    public boolean isSecure ()
    {
        return false;
    }
    
    /**
     * Reads bytes into header until a blank line, i.e. two '\n' with only '\r' between them, and
     * returns the block without leading whitespace. For "GET / HTTP/1.0\r\n\r\n" the '\r' bytes
     * leave wasLf untouched, the second '\n' stops the loop, and ch is 18. Reading resumes at
     * partial bytes after an earlier timeout.
     */
    private String readHeader ()
            throws IOException
    {
        InputStream in = getInputStream();
        boolean wasLf = false;
        int ch = 0;
        int amt = partial;
        int start = 0;
        partial = 0;
        int sharp = 0;
        while (true)
        {
            if (ch == amt)
            {
                // A full buffer is doubled, 400 to 800 and so on, keeping the amt bytes already
                // read.
                if (amt >= header.length)
                {
                    byte[] nbuf = new byte[header.length << 1];
                    System.arraycopy(header, 0, nbuf, 0, amt);
                    header = nbuf;
                }
                in.mark(header.length - amt);
                sharp = ch;
                int n;
                try
                {
                    n = in.read(header, amt, header.length - amt);
                }
                catch (InterruptedIOException ioe)
                {
                    // what was read so far is kept for the next try
                    partial = amt;
                    throw ioe;
                }
                // End of stream also ends the header, with whatever was read.
                if (n == -1)
                    break;
                amt += n;
            }
            byte b = header[ch++];
            if (b=='\r')
            {
                continue;
            }
            if (b != '\n')
            {
                wasLf = false;
                continue;
            }
            if (wasLf)
                break;
            wasLf = true;
        }
        
        // The last read may have taken bytes past the header end; sharp records where that read
        // began, for the reset and skip below.
        if (ch < amt)
        {
            in.reset();
            in.skip(ch - sharp);
        }
        webIn.setHeaderLength(ch);
        
        // Leading whitespace, such as stray line breaks before the request line, is left out; the
        // String constructor used maps each byte to one char with a zero high byte.
        for (start=0; Character.isWhitespace((char)header[start]); start++)
            ;
        return new String(header, 0, start, ch - start);
    }

    /**
     * Order matters: the input stream is returned to untracked mode before the header is read, and
     * the body limit is set only after parsing. keepAlive survives only if the request's
     * Connection header is keep-alive, compared case-insensitively.
     */
    protected void readRequest () throws IOException
    {
        super.readRequest();
        headersIn.clear();
        
        webIn.reset();
        setInputStream(webIn);
        
        readRequest(headersIn);

        if ((keepAlive) && (!"Keep-alive".equalsIgnoreCase(getHeader("Connection"))))
            keepAlive = false;

        if (getContentLength() > 0)
            webIn.setContentLength(getContentLength());
        
        haveRequest = true;
    }
    
    /**
     * Waits for the header in one-second socket timeouts; each timeout is retried until the
     * configured timeout has passed or the thread is interrupted. For example, a timeout of 30000
     * allows about 30 retries, and bytes already read carry over through partial. The full timeout
     * is then restored for body reads.
     */
    protected void readRequest (MultiKeyContainer headers) throws IOException
    {
        String hStr = null;
        long nextTimeout = System.currentTimeMillis() + timeout;
        socket.setSoTimeout(1000);
        partial = 0;
        
        do
        {
            try
            {
                hStr = readHeader();
            }
            catch (InterruptedIOException ioe)
            {
                if ((System.currentTimeMillis() >= nextTimeout) ||
                        Thread.currentThread().isInterrupted())
                {
                    throw ioe;
                }
            }
        } while (hStr == null);
        
        socket.setSoTimeout(timeout);
        
        int i, e, j;
        
        i = 0;
        // The request line splits at spaces: "GET /a?x=1 HTTP/1.1\r\n" gives method "GET", uri
        // "/a?x=1" and protocol "HTTP/1.1". A line with fewer than two spaces fails with an
        // IOException.
        e = hStr.indexOf(' ');
        if (e == -1)
        {
            throw new IOException();
        }
        
        method = hStr.substring (i,e);
        
        i = e+1;
        e = hStr.indexOf(' ',i);
        if (e == -1)
        {
            throw new IOException();
        }
        
        uri = hStr.substring(i,e);
        
        i = e+1;
        e = hStr.indexOf('\n',i);
        
        if (hStr.charAt(e-1) == '\r')
        {
            protocol = hStr.substring(i,e-1);
        }
        else
        {
            protocol = hStr.substring(i,e);
        }
            
        // Each header runs from the previous '\n' to the next ':' for the name and on to the next
        // '\n' for the value, dropping a trailing '\r'. "Host: a:80" gives name "Host" and value
        // "a:80", since only the first colon splits. The loop ends when no colon follows, as after
        // the last header.
        while (true)
        {
            i = e+1;
            j = hStr.indexOf(':',i);
            if (j == -1)
            {
                break;
            }
            String n = hStr.substring(i,j);
            String v = null;
            i = j + 1;
            e = hStr.indexOf('\n',i);
            if (hStr.charAt(e-1) == '\r')
            {
                v = hStr.substring(i,e-1);
            }
            else
            {
                v = hStr.substring(i,e);
            }
            // the space after the colon is optional
            headers.add(n,v.trim());
        }
        // The query is everything after the first '?', so "/a?x=1" leaves uri "/a" and query
        // "x=1"; without '?' the query is null.
        j = uri.indexOf("?");
        if (j != -1)
        {
            query = uri.substring(j+1);
            uri = uri.substring(0,j);
        }
        else
        {
            query = null;
        }
    }
    
    /**
     * Dispatches only when readRequest succeeded since the last close, which clears haveRequest.
     */
    public void run()
    {
        if (haveRequest)
        {
            context.dispatch(this, this);
            ws.updateRequestMetrics();
        }
    }
    
    /**
     * Does nothing; this endpoint writes no Content-Length header from here.
     */
    public void setContentLength(int v)
    {
    }
    
    void setKeepalive(boolean v)
    {
        keepAlive = v;
    }
    
    /**
     * Rebinds both streams to the new socket and clears the per-request flags, so one endpoint can
     * serve another connection.
     */
    void setSocket(Socket s) throws IOException
    {
        socket = s;
        setOutputStream(s.getOutputStream());
        webIn.setInputStream(s.getInputStream());

        haveRequest = false;
        delayedEx = null;
        committed = false;
    }
    
    /**
     * Writes the status line, e.g. status 200 with message "OK" as "HTTP/1.0 200 OK", then the
     * Server and Date headers; a write failure is stored and keep-alive dropped.
     */
    public void setStatus (int status, String message)
    {
        try
        {
            ServletOutputStream os = super.getOutputStream();
            os.write(HTTP10);
            os.print(status);
            os.write(' ');
            os.println(message);
            addHeader("Server", ws.getServletInfo());
            long now = System.currentTimeMillis();
            // The Date string is shared on ws and rebuilt at most once a second; a call 500 ms
            // after the last rebuild reuses the cached string.
            if (now - ws.lastDate >= 1000)
            {
                ws.lastDate = now;
                ws.lastDateString = formatDateHeader(now);
            }
            addHeader("Date", ws.lastDateString);            
        }
        catch (IOException ioe)
        {
            delayedEx = ioe;
            keepAlive = false;
        }
    }    
    
}
