/*
 * Relays one request and its response between an accepted client socket and a new connection to
 * the Sniffer's target. It logs every header line and, when content logging is on, a hex dump of
 * each body chunk. run copies the request headers and body to the target, then the response
 * headers and body back, then closes both sockets. dumpHeaders returns the length that dumpContent
 * then uses: a content length, -1 after a connection-close header, or 0. Every log line goes out
 * at the single level fixed in the constructor.
 */
package cydarex.jrun.http;

import cydarex.jrun.Logger;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SnifferRequest implements Runnable {

    Sniffer sniffer;
    Socket socket;
    String id;
    Logger logger;
    /**
     * Stays 0 (LOG_DEBUG) when the level string is null or is none of info, warning or error.
     */
    int logLevel;
    boolean logContent;
    
    /**
     * Appended after each forwarded header line, because getLine strips the line ending.
     */
    static final byte[] crlf = {(byte)'\r',(byte)'\n'};
    static final String REQUEST = "-->";
    static final String RESPONSE = "<--";
    /**
     * Lowercase because dumpHeaders compares against the lowercased line; CONNECTION_CLOSE matches
     * only with exactly one space after the colon.
     */
    static final String CONTENT_LENGTH = "content-length:";
    static final String CONNECTION_CLOSE = "connection: close";
    static final int LOG_DEBUG = 0;
    static final int LOG_INFO = 1;
    static final int LOG_WARNING = 2;
    static final int LOG_ERROR = 3;
    
    public SnifferRequest (Socket socket, String id, Sniffer sniffer)
    {
        this.socket = socket;
        this.id = id;
        this.sniffer = sniffer;
        logger = sniffer.getLogger();
        String s = sniffer.getLogLevel();
        if (s != null)
        {
            if (s.equalsIgnoreCase("info"))
                logLevel = LOG_INFO;
            else if (s.equalsIgnoreCase("warning"))
                logLevel = LOG_WARNING;
            else if (s.equalsIgnoreCase("error"))
                logLevel = LOG_ERROR;
        }
        logContent = sniffer.isLogContent();
    }    
    
    /**
     * Copies body bytes from in to out: clen 0 copies nothing, -1 copies until end of stream, and
     * a positive value stops once at least clen bytes are written. With logContent the 16-byte
     * buffer makes each chunk one dump line, for example clen 40 reads 16, 16 and 8 bytes, logged
     * at offsets 0, 16 and 32, and returns when clen reaches 0.
     */
    protected void dumpContent (int clen, InputStream in, OutputStream out, String label)
            throws IOException
    {
        if (clen == 0)
            return;
        byte[] buf;
        if (logContent)
            buf = new byte[16];
        else
            buf = new byte[512];
        int r;
        int amtread = 0;
        // A read of -1 ends the copy even if fewer than clen bytes arrived.
        while ((r = in.read(buf)) >= 0)
        {
            if (logContent)
            {
                String s = getDebugLine(amtread, buf, r);
                logLine(sniffer.getContentString(), label, s);
            }
            out.write(buf, 0, r);
            if (clen != -1)
            {
                clen -= r;
                if (clen <= 0)
                    return;
            }
            amtread += r;
        }
    }
    
    /**
     * Forwards header lines until the blank line and returns the body length. Length is checked
     * only while retval is not positive: "Content-Length: 42" lowercases and trims to 42 and fixes
     * the result, while an earlier "connection: close" (-1) can still be replaced by a later
     * length. An unparseable length leaves retval unchanged.
     */
    protected int dumpHeaders (InputStream in, OutputStream out, String label)
            throws IOException
    {
        int retval = 0;
        String s;
        while ((s = getLine(in)) != null)
        {
            if (s.length()==0)
                break;
            // Each line is logged and written before the length check, so forwarding never depends
            // on parsing.
            output(s, out, label);
            if (retval <= 0)
            {
                String s2 = s.toLowerCase();
                if (s2.startsWith(CONTENT_LENGTH))
                {
                    try
                    {
                        retval = Integer.parseInt(s2.substring(CONTENT_LENGTH.length()).trim());
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if (s2.startsWith(CONNECTION_CLOSE))
                    retval = -1;
            }
        }
        // null when the peer closed before the blank line that ends the headers
        if (s != null)
            output(s, out, label);
        return retval;
    }
    
    /**
     * Builds one dump line: the byte offset as eight decimal digits, two hex digits per buffer
     * slot (three spaces for slots past amtread), two spaces, then the text with control
     * characters as dots. For pos 16 and "GET" in a 16-byte buffer it gives "00000016 47 45 54 "
     * plus 39 spaces, then "  GET".
     */
    protected String getDebugLine (int pos, byte[] buf, int amtread)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(leftPad(String.valueOf(pos),8,'0'));
        sb.append(" ");
        StringBuffer src = new StringBuffer();
        StringBuffer tgt = new StringBuffer();
        for (int j=0; j<buf.length; j++)
        {
            if (j >= amtread)
                src.append("   ");
            else
            {
                // A byte at or above 0x80 sign-extends to a char above ' ', so it is printed as
                // is, while toHex still shows only its low eight bits.
                char ch = (char)(buf[j]);
                src.append(toHex(ch));
                src.append(" ");
                if (ch < ' ')
                    tgt.append(".");
                else
                    tgt.append(ch);
            }
        }
        sb.append(src);
        sb.append("  ");
        sb.append(tgt);
        return sb.toString();
    }
    
    /**
     * Returns null only when the stream ends before any byte. A '\r' ends the line and the next
     * byte is discarded unchecked, so "\r\n" gives an empty string and a bare '\n' stays inside
     * the line.
     */
    protected String getLine (InputStream in)
            throws IOException
    {
        StringBuffer retval = new StringBuffer();
        boolean eof = true;
        while (true)
        {
            int ch = in.read();
            if (ch < 0)
                break;
            eof = false;
            
            if (ch == '\r')
            {
                in.read(); // Consume '\n'
                break;
            }
            
            retval.append((char)ch);
        }
        if (eof)
            return null;
        return retval.toString();
    }
    
    /**
     * Pads on the left to len characters, e.g. ("16", 8, '0') gives "00000016"; strings already
     * len or longer are returned unchanged.
     */
    protected String leftPad (String s, int len, char pad)
    {
        if (s.length()<len)
        {
            StringBuffer sb = new StringBuffer();
            for (int j=s.length(); j<len; j++)
                sb.append(pad);
            sb.append(s);
            return sb.toString();
        }
        return s;
    }
    
    /**
     * Every line goes out at the one configured severity; nothing is filtered here.
     */
    protected void log (String s)
    {
        switch (logLevel)
        {
        case LOG_INFO:
            logger.logInfo(s);
            break;
        case LOG_WARNING:
            logger.logWarning(s);
            break;
        case LOG_ERROR:
            logger.logError(s);
            break;
        default:
            logger.logDebug(s);
            break;
        }
    }
    
    /**
     * Produces "<prefix> <id> <label> <line>", e.g. the header prefix, "7", "-->", then the header
     * text.
     */
    protected void logLine (String action, String label, String line)
    {
        StringBuffer sb = new StringBuffer(action);
        sb.append(" ");
        sb.append(id);
        sb.append(" ");
        sb.append(label);
        sb.append(" ");
        sb.append(line);
        log(sb.toString() );
    }
    
    protected void output (String s, OutputStream out, String label)
            throws IOException
    {
        logLine(sniffer.getHeaderString(), label, s);
        out.write(s.getBytes());
        out.write(crlf);
    }
    
    /**
     * Handles exactly one exchange: the request is forwarded in full before any of the response is
     * read, and both sockets are closed afterwards whatever happens.
     */
    public void run ()
    {
        logger.logInfo(sniffer.getAcceptString()+" "+id);
        Socket sock = null;
        try
        {
            sock = new Socket(sniffer.getTargetHost(),sniffer.getTargetPort());
            InputStream in = socket.getInputStream();
            OutputStream out = sock.getOutputStream();
            int clen;
            
            clen = dumpHeaders(in, out, REQUEST);
            // a request without a length has no body, even when it asks to close
            dumpContent(Math.max(clen, 0), in, out, REQUEST);
            
            InputStream in2 = sock.getInputStream();
            OutputStream out2 = socket.getOutputStream();

            // The response is parsed the same way: -1 copies until the target closes, and 0
            // forwards no body.
            clen = dumpHeaders(in2, out2, RESPONSE);
            dumpContent(clen, in2, out2, RESPONSE);
            
            in.close();
            out.close();
            in2.close();
            out2.close();
        }
        catch (Exception e)
        {
            // Any failure, including an unreachable target, is logged once and the finally block
            // still closes both sockets.
            logger.logError(RB.getString(this, "Sniffer.Exception", sniffer.getServletInfo()), e);
        }
        finally
        {
            if (sock != null)
                try
            {
                sock.close();
            }
            catch (Exception e)
            {
            }
            if (socket != null)
                try
            {
                socket.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Two uppercase hex digits, high nibble first, from the low eight bits of ch.
     */
    protected String toHex (char ch)
    {
        char[] buf = new char[2];
        buf[0] = digits[(ch>>4)&0x0F];
        buf[1] = digits[ch&0x0F];
        return new String(buf);
    }
    
   static char[] digits = {
            '0' , '1' , '2' , '3' , '4' , '5' ,
            '6' , '7' , '8' , '9' , 'A' , 'B' ,
            'C' , 'D' , 'E' , 'F'
    };
        
}
