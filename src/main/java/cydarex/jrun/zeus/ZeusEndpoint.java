/*
 * Serves a request whose headers arrive from a front end as NAME=value lines rather than as raw
 * HTTP. readRequest collects the lines up to the first empty one, and parseHeaders stores every
 * pair in vars, also copying HTTP_ pairs into the header container. The request getters then read
 * CGI-style variables from vars, so they return null or defaults until a request has been parsed.
 */
package cydarex.jrun.zeus;

import cydarex.jrun.http.WebEndpoint;
import cydarex.jrun.http.WebService;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.NoCaseContainer;

import java.io.IOException;
import java.net.Socket;

public class ZeusEndpoint extends WebEndpoint
{
    /**
     * Matches names case-insensitively and keeps repeated names; get yields the first value.
     */
    MultiKeyContainer vars = new NoCaseContainer();

    ZeusEndpoint(WebService webService, Socket cs, int bufferSize) throws IOException
    {
        super(webService, cs, bufferSize);
    }

    public String getAuthType()
    {
        return (String)vars.get("AUTH_TYPE");
    }
    public String getHeader(String name)
    {
        // Falls back to the front end variables, then to the underscore spelling, so
        // "Content-Type" can match CONTENT_TYPE.
        String val = super.getHeader(name);
        if (val == null) {
            val = (String)vars.get(name);
            if (val == null) {
                val = (String)vars.get(name.replace('-', '_'));
            }
        }
        return val;
    }
    public String getMethod()
    {
        return (String)vars.get("REQUEST_METHOD");
    }
    public String getProtocol()
    {
        return (String)vars.get("SERVER_PROTOCOL");
    }
    public String getQueryString()
    {
        return (String)vars.get("QUERY_STRING");
    }
    public String getRemoteAddr()
    {
        return (String)vars.get("REMOTE_ADDR");
    }
    public String getRemoteHost()
    {
        return (String)vars.get("REMOTE_HOST");
    }
    public String getRemoteUser()
    {
        return (String)vars.get("REMOTE_USER");
    }
    public String getRequestURI()
    {
        return (String)vars.get("SCRIPT_NAME");
    }
    public String getScheme()
    {
        return isSecure()?"https":"http";
    }
    public String getServerName()
    {
        return (String)vars.get("SERVER_NAME");
    }

    public int getServerPort()
    {
        try {
            return Integer.parseInt((String)vars.get("SERVER_PORT"));
        }
        catch (Exception e) { // NumberFormatException, NullPointerException
            return -1; // unknown port
        }
    }
    public boolean isSecure()
    {
        // Only the exact value "1" marks the connection secure, and getScheme follows this.
        return "1".equals(vars.get("SERVER_PORT_SECURE"));
    }
    /**
     * Parse the NAME=value lines sent by Zeus into the variables; HTTP_
     * entries are also put into the container as headers.
     */
    /**
     * Reads the front end's block of NAME=value lines, up to an empty line.
     */
    protected void readRequest(MultiKeyContainer headers) throws IOException
    {
        java.io.InputStream in = getInputStream();
        StringBuffer block = new StringBuffer();
        int lineLength = 0;
        // lineLength counts the characters on the current line, so a newline that arrives while it
        // is zero ends the block: "A=1\r\n\r\n" yields "A=1\n\n". End of stream also stops the
        // loop.
        for (int ch; (ch = in.read()) != -1; ) {
            if (ch == '\r') continue;
            block.append((char) ch);
            if (ch != '\n') lineLength++;
            else if (lineLength == 0) break;
            else lineLength = 0;
        }
        parseHeaders(block.toString(), headers);
    }

    protected void parseHeaders(String headers, MultiKeyContainer dest) throws IOException
    {
        int start, colon, end;
        String key, value;

        // Cleared so that variables from an earlier request on this endpoint do not linger.
        vars.clear();

        start = -1; // the first key starts at index 0
        // start sits on the previous newline, and the pre-increment steps past it. For
        // "A=1\nB=2\n\n", the keys found are A at 0 and B at 4, and the final empty line has no
        // '=', so the loop ends.
        while ((colon = headers.indexOf('=', ++start)) != -1) {
            key = headers.substring(start, colon);
            value = null;
            end = headers.indexOf('\n', start = colon+1);
            if (headers.charAt(end-1) == '\r')
                value = headers.substring(start, end-1);
            else
                value = headers.substring(start, end);
            // HTTP_ACCEPT_LANGUAGE becomes header ACCEPT-LANGUAGE.
            if (key.startsWith("HTTP_"))
                dest.add(key.substring(5).replace('_','-'), value);
            vars.add(key,value);
            start = end; // next key follows the newline
        }
    }
}
