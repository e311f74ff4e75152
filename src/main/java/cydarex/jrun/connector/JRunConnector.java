package cydarex.jrun.connector;

import cydarex.jrun.jrpp.JRunProxyProtocol;
import cydarex.jrun.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunConnector extends GenericServlet implements JRunProxyProtocol {
    
    private Stack socketPool;
    private SimpleDateFormat formatter;
    private static final int MAX_CHUNK = 250000;
    private String proxyHost;
    private int proxyPort;
    private String servletInfo = null;
    private boolean sendPathInfo;

    /******
     * addCookieHeader(String value, HttpServletResponse res)
     *
     * Parses a Set-Cookie header value into its attributes and adds the
     * resulting cookie to the response.
     *
     ****/
    protected void addCookieHeader(String value, HttpServletResponse res)
    {
	// Parse this value looking for the individual attributes
	StringTokenizer st = new StringTokenizer(value, ";");
	// Any failure, such as a non-numeric version or an unparsable date, drops the whole cookie and
	// logs it instead of adding a partial one.
	try {
	    Cookie cookie = null;
	    String cAttr;
	    
	    while (st.hasMoreTokens()) {
		cAttr = st.nextToken().trim();
		
		// Extract the name and value, if there is an = sign
		// otherwise treat this string as the value and name.
		// For example, "secure" is a valid value, and parsing
		// it as "secure" is the same as "secure=secure".
		String cName = cAttr, cValue = cAttr;
		int eq = cAttr.indexOf('=');
		if (eq != -1) {
		    cName = cAttr.substring(0, eq);
		    cValue = cAttr.substring(eq+1);
		}

		// Attributes other than those listed below are ignored.
		if (cookie == null){
		    // The first attribute is the cookie's own name and value
		    cookie = new Cookie(cName, cValue);
		}
		else {
		    if (cName.equalsIgnoreCase("version")) {
			cookie.setVersion(Integer.parseInt(cValue));
		    }
		    else if (cName.equalsIgnoreCase("domain")) {
			cookie.setDomain(cValue);
		    }
		    else if (cName.equalsIgnoreCase("secure")) {
			cookie.setSecure(true);
		    }
		    else if (cName.equalsIgnoreCase("expires")) {
			long rightNow = System.currentTimeMillis();
			long secsFuture;

			// SimpleDateFormat is not thread-safe, and this one instance is shared by every
			// request thread.
			synchronized (formatter) {
			    secsFuture = formatter.parse(cValue).getTime();
			}

			// Round up to whole seconds from now
			secsFuture = (secsFuture - rightNow + 999L) / 1000L;
			cookie.setMaxAge((int)secsFuture);
		    }
		    else if (cName.equalsIgnoreCase("path")) {
			cookie.setPath(cValue);
		    }
		    else if (cName.equalsIgnoreCase("comment")) {
			cookie.setComment(cValue);
		    }
		    else if (cName.equalsIgnoreCase("maxage")) {
			cookie.setMaxAge(Integer.parseInt(cValue));
		    }
		    else if (cName.equalsIgnoreCase("discard")) {
			cookie.setMaxAge(-1);
		    }
		}
	    }
	    res.addCookie(cookie);
	}
	catch (Exception e) {
	    log(RB.getString(this,"JRunConnector.ErrorParsingCookies"), e);
	}
    }
    
    /******
     * AddHeaderValue() will add header values back to the output.
     *
     *****/
    protected void addHeaderValue(HttpServletResponse res, String name, String value)
	throws IOException
    {
	if (name.equalsIgnoreCase("set-cookie") || name.equalsIgnoreCase("set-cookie2")){
	    addCookieHeader(value, res);
	}
	else {
	    // Just use the standard addHeader() routine
	    res.addHeader(name, value);
	}
    }
    
    public void destroy(){
	synchronized (socketPool){
	    while (!socketPool.isEmpty()){
		SocketPoolEntry ee = (SocketPoolEntry)socketPool.pop();
		try {
		    ee.sock.close();
		}
		catch (IOException ioe) {}
	    }
	}
    }
    
    private SocketPoolEntry getJRunConnectionFromPool() {
	return getJRunConnectionFromPool(false);
    }

    private SocketPoolEntry getJRunConnectionFromPool(boolean fresh) {
	// The lock is released before connecting, so other threads do not wait on a slow connect.
	// Returns null when the connect fails, and service turns that into a 500.
	synchronized (socketPool) {
	    if (!fresh && !socketPool.isEmpty()) {
		return (SocketPoolEntry)socketPool.pop();
	    }
	}
	
	SocketPoolEntry spe = null;
	try{
	    spe = new SocketPoolEntry(new Socket(proxyHost, proxyPort));
	}
	catch (IOException ioe){
	    return null;
	}
	
	try{
	    // Small command writes should not wait on Nagle buffering. If this can't be set, the
	    // connection is still used.
	    spe.sock.setTcpNoDelay(true);
	}
	catch (SocketException se){}
	
	return spe;
    }
    
    public String getServletInfo() {
	if (servletInfo == null) {
	    servletInfo = RB.getString(this,"JRunConnector.ServletInfo");
	}
	return servletInfo;
    }
    
    protected String getStringParameter(String var, String default_val){
	String p = getInitParameter(var);
	if (p == null) return default_val;
	return p;
    }
    
    public void init() {
	proxyHost = getStringParameter("proxyhost", "127.0.0.1");
	// A non-numeric proxyport throws here.
	proxyPort = Integer.parseInt(getStringParameter("proxyport", "8081"));
	// Any value other than "true", in any case, means false, and the request URI is sent instead
	// of the path info.
	sendPathInfo = Boolean.valueOf(getStringParameter("send-path-info", "false"));
	
	socketPool = new Stack();
	// Hours use kk, so they run from 1 to 24.
	formatter = new SimpleDateFormat("EEE, dd-MMM-yyyy kk:mm:ss 'GMT'", Locale.US);
	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * A length of zero or less reads as null, so an empty string and null look the same on the
     * wire.
     */
    private String readString(DataInputStream dis) throws IOException{
	String ret = null;
	int len = dis.readInt();
	if (len > 0){
	    byte[] tmp = new byte[len];
	    dis.readFully(tmp);
	    ret = new String(tmp, 0, 0, len);
	}
	return ret;	
    }
    
    private void returnJRunConnectionToPool(SocketPoolEntry spe){
	// Entries flagged closeWhenDone are closed rather than reused. The stack hands back the most
	// recently returned connection first.
	if (spe.closeWhenDone){
	    try{
		spe.sock.close();
	    }
	    catch (IOException e){}
	}
	else{
	    synchronized (socketPool){
		socketPool.push(spe);
	    }
	}
    }
    
    /**
     * The variables are buffered first so that their total length can be written ahead of them.
     */
    private void sendRequest(HttpServletRequest req, DataOutputStream os) throws IOException {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	writeVar(dos, 19, req.getQueryString());
	writeVar(dos, 22, req.getMethod());
	writeVar(dos, 21, req.getRemoteAddr());
	writeVar(dos, 24, req.getServerName());
	writeVar(dos, 25, Integer.toString(req.getServerPort()));
	writeVar(dos, 26, req.getProtocol());
	
	// Send the Path Info
	writeVar(dos, 23, req.getRequestURI());
	if (sendPathInfo){
	    writeVar(dos, 28, req.getPathInfo());
	}

	writeVar(dos, 33, req.isSecure() ? "1" : "0");
	writeVar(dos, 34, req.getRemoteUser());
	writeVar(dos, 35, req.getAuthType());
	// Each value of a repeated header is sent as its own 32 pair, so no value is lost.
	for (Enumeration e1 = req.getHeaderNames(); e1.hasMoreElements();){
	    String key = (String)e1.nextElement();
	    for (Enumeration e2 = req.getHeaders(key); e2.hasMoreElements();){
		String val = (String)e2.nextElement();
		writeVar(dos, 32, key);
		writeString(dos, val);
	    }
	}
	// A 31 inside the block ends the variable list.
	dos.writeInt(31);
	
	// Header block: marker, length, then the buffered variables
	os.writeInt(31);
	os.writeInt(baos.size());
	baos.writeTo(os);
	os.flush();
    }

    public void service(ServletRequest req, ServletResponse res) throws IOException, ServletException {
	HttpServletRequest httpReq = (HttpServletRequest)req;
	HttpServletResponse httpRes = (HttpServletResponse)res;
	
	int command;
	SocketPoolEntry spe = null;
	
	ServletInputStream servletInput = null;
	byte[] servletBuffer = null;
	
	try{
	    spe = getJRunConnectionFromPool();
	    if (spe == null){
		httpRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, RB.getString(this,"JRunConnector.ErrorConnecting", proxyHost + ":" + Integer.toString(proxyPort)));
		return;
	    }

	    // Send our request
	    
	    sendRequest(httpReq, spe.out);
	    try {
		command = spe.in.readInt();
	    }
	    catch (IOException e) {
		// A pooled connection that the engine closed while idle: the request goes again on a
		// new one.
		spe.sock.close();
		spe = getJRunConnectionFromPool(true);
		if (spe == null) throw e;
		sendRequest(httpReq, spe.out);
		command = spe.in.readInt();
	    }
		
	    // Act on the commands sent back over the connection until
	    // the end marker (9) arrives
	    for (; command != 9; command = spe.in.readInt()){
		switch (command){
		case 4:
		    {
			String path = readString(spe.in);
			if (path == null){
			    // This should never happen
			    throw new IOException(RB.getString(this,"JRunConnector.REALPATHError"));
			}
			if (getServletContext() != null){
			    writeString(spe.out, getServletContext().getRealPath(path));
			}
			else{
			    writeString(spe.out, req.getRealPath(path));
			}
			spe.out.flush();
		    }
		    break;
		    
		case 3:
		    {
			String var = readString(spe.in);
			if (var == null){
			    // This should never happen
			    throw new IOException(RB.getString(this,"JRunConnector.HEADERError"));
			}
			writeString(spe.out, httpReq.getHeader(var));
			spe.out.flush();
		    }
		    break;
		    
		case 6:
		    {
			int val = spe.in.readInt();
			String val2 = readString(spe.in);
			if (val2 != null){
			    httpRes.setStatus(val, val2);
			}
			else{
			    httpRes.setStatus(val);
			}
		    }
		    break;
		    
		case 37:
		    {
			String key = readString(spe.in);
			String val = readString(spe.in);
			addHeaderValue(httpRes,key,val);
		    }
		    break;
		    
		case 8:
		    {
			int len = spe.in.readInt();
			if (len > 0){
			    transferOut(spe.in, httpRes.getOutputStream(), len, servletBuffer);
			}
			httpRes.getOutputStream().flush();
		    }
		    break;
		    
		case 15:
		    {
			int len = spe.in.readInt();
			if (len > 0){
			    // The request body stream is fetched once, when the first body chunk is asked for.
			    if (servletInput == null){
				servletInput = httpReq.getInputStream();
			    }
			    servletBuffer = transferIn(servletInput, spe.out, len, servletBuffer);
			}
			else{
			    // Tell the web server that we have finished the read cycle by
			    // returning an empty chunk
			    spe.out.writeInt(16);
			    spe.out.writeInt(0);
			}
			spe.out.flush();
		    }
		    break;
		    
		case 7:
		    {
			// all the response headers in one block of "name: value" lines
			String block = readString(spe.in);
			StringTokenizer lines = new StringTokenizer(block == null ? "" : block, "\r\n");
			while (lines.hasMoreTokens()) {
			    String line = lines.nextToken();
			    int colon = line.indexOf(':');
			    if (colon > 0) addHeaderValue(httpRes, line.substring(0, colon), line.substring(colon + 1).trim());
			}
		    }
		    break;
		case 18:
		    {
			// a request attribute handed back
			String key = readString(spe.in);
			httpReq.setAttribute(key, readString(spe.in));
		    }
		    break;
		case 38:
		    // the engine closes this connection after the request
		    spe.closeWhenDone = true;
		    break;
		case 5:
		    throw new IOException(RB.getString(this,"JRunConnector.23NotSupported"));
		    
		default:
		    // We should never get here
		    throw new IllegalStateException("unexpected command " + command);
		}
	    }
	}
	catch (IOException | RuntimeException e){
	    try{
		// The connection is in an unknown state, so drop it
		// instead of returning it to the pool
		if (spe != null){
		    spe.sock.close();
		}
	    }
	    catch (Exception e2){}
	    // Clearing spe keeps the finally block from pooling a connection whose protocol position
	    // is unknown; the error goes on to the engine, which logs it and answers with an error.
	    spe = null;
	    throw e;
	}
	finally{
	    // Return our connection to the pool
	    if (spe != null){
		returnJRunConnectionToPool(spe);
	    }
	}
    }
    
    protected byte[] transferIn(InputStream in, DataOutputStream out, int remLen, byte[] buffer) throws IOException {
	int bufLen = (remLen < MAX_CHUNK) ? remLen : MAX_CHUNK;
	if (buffer == null || buffer.length < bufLen) {
	    buffer = new byte[bufLen];
	}
	
	// Sends the body in pieces of at most MAX_CHUNK. Each piece is marked 36 if more follows and
	// 16 if it is the last. For example, 600000 bytes go as 250000 (36), 250000 (36), then 100000
	// (16). A short or failed read ends the cycle with an empty 16 chunk.
	while (remLen > 0){
	    int len = -1;
	    try{
		len = in.read(buffer, 0, bufLen);
	    }
	    catch (IOException ioe){
		// If there is an error reading from the servlet
		len = -1;
	    }
	    if (len <= 0){
		// Tell the web server that we have read to the end of
		// the stream
		out.writeInt(16);
		out.writeInt(0);
		break;
	    }
	    
	    // Send this piece over
	    if ((remLen-=len) > 0){
		out.writeInt(36);
	    }
	    else{
		out.writeInt(16);
	    }
	    out.writeInt(len);
	    out.write(buffer, 0, len);
	    if (remLen < bufLen){
		bufLen = remLen;
	    }
	}
	return buffer;	
    }
    
    protected byte[] transferOut(InputStream in, ServletOutputStream out, int remLen, byte[] buffer) throws IOException{
	int bufLen = (remLen < MAX_CHUNK) ? remLen : MAX_CHUNK;
	if (buffer == null || buffer.length < bufLen) {
	    buffer = new byte[bufLen];
	}
	
	// The read length shrinks to the bytes left in this chunk, so it never consumes the next
	// command from the shared connection stream.
	while (remLen > 0){
	    int len = in.read(buffer, 0, bufLen);
	    if (len < 0){
		throw new EOFException();
	    }
	    out.write(buffer, 0, len);
	    remLen -= len;
	    if (remLen < bufLen){
		bufLen = remLen;
	    }
	}
	return buffer;
    }
    
    /**
     * Null and empty are both sent as length 0. Only the low eight bits of each char are written.
     */
    private void writeString(DataOutputStream dos, String val) throws IOException{
	int len;
	if (val == null || (len = val.length()) == 0){
	    dos.writeInt(0);
	}
	else{
	    dos.writeInt(len);
	    byte[] tmp = new byte[len];
	    val.getBytes(0, len, tmp, 0);
	    dos.write(tmp);
	}
    }
    
    private void writeVar(DataOutputStream dos, int key, String val) throws IOException{
	dos.writeInt(key);
	writeString(dos, val);
    }
}
