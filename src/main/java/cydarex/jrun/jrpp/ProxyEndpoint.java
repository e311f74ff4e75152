package cydarex.jrun.jrpp;

import cydarex.jrun.Logger;
import cydarex.jrun.NetworkService;
import cydarex.jrun.ServletConnection;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.servlet.DispatchTarget;
import cydarex.jrun.servlet.JRunSE;
import cydarex.jrun.servlet.JvmContext;
import cydarex.jrun.servlet.Mapping;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.ObjectArrayEnumeration;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.ReusableBufferedInputStream;
import cydarex.jrun.util.ReusableBufferedOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/******************************************************************************
 * The ProxyEndpoint is a socket server that receives requests from the proxy
 * plugin.  The proxy plugin passes to it a stream of commands which describe
 * a servlet request.  The ProxyEndpoint does the work to translate these
 * commands into a servlet request that is dispatched to the appropriate
 * servlet.
 *****************************************************************************/
public class ProxyEndpoint
    extends ServletConnection
    implements Runnable, JRunProxyProtocol
{

  /**
   * The stated name/values attributes are copied to the ServletConnection
   * as request attributes.
   */
  Vector externalAttributeNames = new Vector();

  /**
   * Data that we send back to the proxy.
   */
  ReusableBufferedOutputStream connOut;

  /**
   * Data that was sent to us by the proxy.
   */
  ReusableBufferedInputStream connIn;

  /**
   * Write error kept until the output stream is requested.
   */
  private IOException delayedEx;

  /**
   * We'll cache our logger reference.
   */
  private Logger logger;

  /**
   * We'll cache our servlet context reference.
   */
  private JvmContext context;

  /**
   * Even though each object has a buffer, this buffer is needed for
   * creating multiple strings and arrays.
   */
  private byte[] sizeBuf;

  /**
   * Used for parsing commands from the proxy.
   */
  private String reqString;

  /**
   * Used for parsing commands from the proxy.
   */
  private int off;

  /**
   * This socket is how data is sent and received by the proxy.
   */
  private Socket socket;

  /**
   * True if the response headers have been written.
   */
  private boolean committed;

  /**
   * True if the servlet has a request to process.
   */
  private boolean hasRequest;

  /**
   * Used for talking to the proxy.
   */
  private ServletOutputStream proxyOut;

  /**
   * Used for talking to the proxy.
   */
  private JrppInputStream proxyIn;

  /**
   * Headers fetched from the proxy on demand by getHeader().
   */
  private MultiKeyContainer extraHeaders;

  /**
   * Header sent from proxy plugin.
   */
  private MultiKeyContainer headers;

  /**
   * Holds PATH_TRANSLATED
   */
  private String pathTranslated;

  /**
   * Holds PATH_INFO
   */
  private String pathInfo;

  /**
   * Holds SCRIPT_NAME
   */
  private String servletPath;

  /**
   * Optional target server that is specified by the webserver.
   */
  private DispatchTarget jrunTarget;

  /**
   * Holds REMOTE_ADDR
   */
  private String remoteAddr;

  /**
   * Holds REMOTE_HOST
   */
  private String remoteHost;

  /**
   * Holds SERVER_NAME
   */
  private String serverName;

  /**
   * Holds SERVER_PORT
   */
  private int serverPort;

  /**
   * Holds REMOTE_USER
   */
  private String remoteUser;

  /**
   * Holds AUTH_TYPE
   */
  private String authType;

  /**
   * Holds URI
   */
  private String uri;

  /**
   * Holds QUERY_STRING
   */
  private String query;

  /**
   * Holds REQUEST_METHOD
   */
  private String method;

  /**
   * Holds SERVER_PROTOCOL
   */
  private String protocol;

  /**
   * True if the client connection is secure (SSL)
   */
  private boolean secure;

  /**
   * Don't use a headers string for the proxy.  Use individual name and value
   * pairs instead.
   */
  private boolean sendIndividualHeaders;

  /**
   * Response headers collected until the output stream is requested.
   */
  private StringBuffer responseHeaders;

  /**
   * The network service that owns this endpoint.
   */
  private NetworkService svc;

  /**
   * Socket read timeout in milliseconds.
   */
  private int timeout;

  /**
   * Constructor
   */
  ProxyEndpoint (NetworkService service, Socket socket, int timeout)
      throws IOException
  {
    super(service.getMetricsManager(), service.getInputMetricIndex(), service.getOutputMetricIndex());
    logger = service.getLogger();
    context = (JvmContext)service.getServletContext();
    headers = new NoCaseContainer();
    extraHeaders = new NoCaseContainer();
    connIn = new ReusableBufferedInputStream(null);
    connOut = new ReusableBufferedOutputStream(null, 2000);
    proxyOut = new JrppOutputStream(this);
    proxyIn = new JrppInputStream(this);

    sizeBuf = new byte[4];
    setSocket(socket);
    svc = service;
    this.timeout = timeout;
  }

  /**
   * Writes the header to the proxy at once when sendIndividualHeaders is
   * set; otherwise appends it to the buffered response headers.
   *
   * @param name
   * @param value
   */
  public void addHeader (String name, String value) {
    if (sendIndividualHeaders) {
      try {
        writeInt(37);
        writeString(name);
        writeString(value);
      }
      catch (IOException ex) {
        delayedEx = ex;
      }
    }
    else {
      responseHeaders.append(name).append(": ").append(value).append("\r\n");
    }
  }

  /**
   * Informs the proxy that the servlet is done with this request.
   *
   * @throws IOException
   */
  protected void close () throws IOException {
    String attrValue;
    int len = externalAttributeNames.size();
    for (int i = 0; i < len; i++) {
      String key = (String)externalAttributeNames.elementAt(i);
      if ((attrValue = (String)getAttribute(key)) != null) {
        writeInt(18);
        writeString(key);
        writeString(attrValue);
      }
    }
    writeInt(9);
    connOut.flush();
    connIn.resetBuffer();
    setInputStream(proxyIn);
  }

  /**
   * @param sendClose true if we should try to send a close command to the proxy first.
   */
  void destroy(boolean sendClose) {
    try {
      try {
        if (sendClose) {
          writeInt(38);
          connOut.flush();
        }
      }
      finally {
        socket.close();
      }
    }
    catch (IOException ex) {
      if (logger.isDebugEnabled()) {
        logger.logDebug(RB.getString(this, "ProxyService.ExWhileClosing"), ex);
      }
    }
  }

  /**
   * Returns the authentication type.
   */
  public String getAuthType () {
    return authType;
  }

  /**
   * Returns an empty context path.
   */
  public String getContextPath () {
    return "";
  }

  /**
   * Sends a request to the proxy for header info.
   * @param name
   * @return String
   */
  public String getHeader (String name) {
    String value = null;
    Object obj = headers.get(name);

    if (obj instanceof String) {
      if ((value = (String)obj) != null && value.length() == 0) {
        value = null;
      }
      return value;
    }
    else if (name == "Host" || name == "Content-Type" || name == "Content-Length" ||
        name == "Cookie" || name == "Accept-Language" || 
        name == "Accept-Charset" || name == "Connection")
    {
      return null;
    }
    else {
      obj = extraHeaders.get(name);
      if (obj instanceof String) {
        if ((value = (String)obj) != null && value.length() == 0) {
          value = null;
        }
        return value;
      }
    }

    try {
      writeInt(3);
      writeString(name);
      connOut.flush();
      value = readString();
    }
    catch (Exception ex) {
      logger.logError(RB.getString(this, "JrppRequest.ErrorReadingHeader", name), ex);
    }
    extraHeaders.put(name, ((value == null) ? "" : value));

    return value;
  }

  /**
   * Returns names of known headers.
   * @return Enumeration
   */
  public Enumeration getHeaderNames () {
    return headers.keys();
  }

  /**
   * Method getHeaders.
   * @param name
   * @return Enumeration
   */
  public Enumeration getHeaders (String name) {
    String[] hdrArray = null;

    if (getHeader(name) != null && (hdrArray = headers.getAll(name)) == null) {
      hdrArray = extraHeaders.getAll(name);
    }

    if (hdrArray == null) {
      hdrArray = new String[0];
    }

    return new ObjectArrayEnumeration(hdrArray);
  }

  /**
   * Method getMethod.
   * @return String
   */
  public String getMethod () {
    return method;
  }

  /**
   * Method getOutputStream.
   * @return ServletOutputStream
   */
  public ServletOutputStream getOutputStream ()
      throws IOException
  {
    if (delayedEx != null) {
      throw delayedEx;
    }

    if (committed != true) {
      committed = true;
      if (! sendIndividualHeaders) {
        writeInt(7);
        writeString(responseHeaders.toString());
        String tmp = responseHeaders.toString();
      }
    }

    return proxyOut;
  }

  /**
   * Method getPathInfo.
   * @return String
   */
  public String getPathInfo () {
    return pathInfo;
  }

  /**
   * Method getProtocol.
   * @return String
   */
  public String getProtocol () {
    return protocol;
  }

  /**
   * Method getQueryString.
   * @return String
   */
  public String getQueryString () {
    return query;
  }

  /**
   * Method getRemoteAddr.
   * @return String
   */
  public String getRemoteAddr () {
    return remoteAddr;
  }

  /**
   * Method getRemoteHost.
   * @return String
   */
  public String getRemoteHost () {
    return remoteHost;
  }

  /**
   * Method getRemoteUser.
   * @return String
   */
  public String getRemoteUser () {
    return remoteUser;
  }

  /**
   * Method getRequestURI.
   * @return String
   */
  public String getRequestURI () {
    return uri;
  }

  /**
   * Method getScheme.
   * @return String
   */
  public String getScheme () {
    return ((isSecure()) ? "https" : "http");
  }

  /**
   * Method getServerName.
   * @return String
   */
  public String getServerName () {
    return serverName;
  }

  /**
   * Method getServerPort.
   * @return int
   */
  public int getServerPort () {
    return serverPort;
  }

  /**
   * Method getServletPath.
   * @return String
   */
  public String getServletPath () {
    return servletPath;
  }

  /**
   * Method getSocket.
   * @return Socket
   */
  Socket getSocket () {
    return socket;
  }

  /**
   * Method getWebserverRealPath.
   * @param virtualPath
   * @return String
   */
  public String getWebserverRealPath (String virtualPath) {
    String realPath = null;

    try {
      writeInt(4);
      writeString(virtualPath);
      connOut.flush();
      realPath = readString();

      if (realPath != null && realPath.length() == 0) {
        realPath = null;
      }
    }
    catch (IOException ex) {
      logger.logError(RB.getString(this, "ProxyEndpoint.GetRealPathError"), ex);
    }

    return realPath;
  }

  /**
   * Method isSecure.
   * @return boolean
   */
  public boolean isSecure () {
    return secure;
  }

  /**
   * Parses command/value pairs sent by the proxy.
   */
  void parseHeaders () throws IOException {
    for (;;) {
      int cmd;

      switch (cmd = parseInt()) {
      case 31:  // end of headers
        return;

      case 18:
        String name = parseString();
        setAttribute(name, parseString());
        externalAttributeNames.addElement(name);
        break;

      case 19:
        query = parseString();
        break;

      case 20:
        remoteHost = parseString();
        break;

      case 21:
        remoteAddr = parseString();
        break;

      case 22:
        method = parseString();
        break;

      case 23:
        uri = parseString();
        break;

      case 24:
        serverName = parseString();
        break;

      case 25:
        try {
          serverPort = Integer.parseInt(parseString());
        }
        catch (IllegalArgumentException ex) {
          serverPort = -1;
        }
        break;

      case 26:
        protocol = parseString();
        break;

      case 27:
        pathTranslated = parseString();
        break;

      case 28:
        pathInfo = parseString();
        break;

      case 29:
        servletPath = parseString();
        break;

      case 30:
        jrunTarget = new DispatchTarget(parseString());
        break;

      case 32:
        String headerName = parseString();
        String headerValue = parseString();
        if (headerName != null) {
          headers.add(headerName, ((headerValue == null) ? "" : headerValue));
        }
        break;

      case 33:
        if ("1".equals(parseString())) {
          secure = true;
        }
        break;

      case 34:
        remoteUser = parseString();
        break;

      case 35:
        authType = parseString();
        break;

      default:
        throw new IOException(RB.getString(this, "JrppRequest.UnknownCommand", String.valueOf(cmd)));
      }
    }
  }

  /**
   * Parse request strings from web server that contain "name: value"
   * pairs separated by "\r\n".
   *
   * @param headers
   */
  protected void parseHeaders (String headers) {
    String name, value;
    int start = 0, idx, end;

    while ((idx = headers.indexOf(':', start)) != -1) {
      name = headers.substring(start, idx);
      idx += 2;

      if ((end = headers.indexOf('\r', idx)) == -1) {
        break;
      }

      value = headers.substring(idx, end);
      start = end + 2;

      int hash = name.hashCode();
      if (hash == QUERY_STRING_HASH && name.equals("QUERY_STRING")) {
        query = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == REMOTE_HOST_HASH && name.equals("REMOTE_HOST")) {
        remoteHost = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == REMOTE_ADDRESS_HASH && name.equals("REMOTE_ADDR")) {
        remoteAddr = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == REQUEST_METHOD_HASH && name.equals("REQUEST_METHOD")) {
        method = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == REQUEST_URI_HASH && name.equals("URI")) {
        uri = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == SERVER_NAME_HASH && name.equals("SERVER_NAME")) {
        serverName = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == SERVER_PORT_HASH && name.equals("SERVER_PORT")) {
        try {
          serverPort = Integer.parseInt(value);
        }
        catch (IllegalArgumentException ex) {
          serverPort = -1;
        }
        continue;
      }

      if (hash == SERVER_PROTOCOL_HASH && name.equals("SERVER_PROTOCOL")) {
        protocol = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == PATH_TRANSLATED_HASH && name.equals("PATH_TRANSLATED")) {
        pathTranslated = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == PATH_INFO_HASH && name.equals("PATH_INFO")) {
        pathInfo = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == SCRIPT_NAME_HASH && name.equals("SCRIPT_NAME")) {
        servletPath = value.length() > 0 ? value : null;
        continue;
      }

      if (hash == SERVER_PORT_SECURE_HASH && name.equals("SERVER_PORT_SECURE")) {
        try {
          secure = Integer.parseInt(value) != 0;
        }
        catch (IllegalArgumentException ex) {
          secure = false;
        }
        continue;
      }

      this.headers.add(name, value);
    }

    // synthesize the URI from servlet path and path info if none was sent
    if (uri == null) {
      uri = servletPath;
      if (uri != null && ! uri.equals(pathInfo) && pathInfo != null) {
        uri = uri + pathInfo;
      }
    }
  }

  /**
   * Decodes a big-endian int from the buffer at the current offset.
   *
   * @return int
   */
  int parseInt () {
    return sizeBuf[off++] << 24
         | sizeBuf[off++] << 16 & 0x00FF0000
         | sizeBuf[off++] << 8 & 0x0000FF00
         | sizeBuf[off++] & 0x000000FF;
  }

  /**
   * Method parseString.
   * @return String
   */
  String parseString () {
    String str = null;
    int len = parseInt();

    if (len > 0) {
      off += len;
      str = reqString.substring(off - len, off);
    }

    return str;
  }

  /**
   * Method proxyGetProps.
   * @throws IOException
   */
  protected void proxyGetProps ()
      throws IOException
  {
    if (readString().equals("servlet-mappings")) {
      JRunSE se = context;
      Mapping[] mappings = null;

      if (se instanceof JvmContext) {
        mappings = ((JvmContext)se).getExpandedMappings();
      }
      else {
        mappings = se.getServletMappings();
      }

      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < mappings.length; i++) {
        sb.append(mappings[i].toString()).append("\r\n");
      }
      writeInt(14);
      writeString(sb.toString());
    }
    else {
      // put empty string to tell server this property isn't set here
      writeInt(14);
      writeString("");
    }

    connOut.flush();
  }

  /**
   *
   * @param bytesToRead
   * @throws IOException
   */
  void readFully (int bytesToRead)
      throws IOException
  {
    // read the data into the reusable buffer, enlarging it only as the
    // data actually arrives
    int filled = 0;
    while (filled < bytesToRead) {
      if (filled == sizeBuf.length) {
        int newLen = (int)Math.min((long)bytesToRead, sizeBuf.length * 2L);
        byte[] grown = new byte[newLen];
        System.arraycopy(sizeBuf, 0, grown, 0, filled);
        sizeBuf = grown;
      }
      int chunk = Math.min(bytesToRead, sizeBuf.length) - filled;
      readFully(sizeBuf, filled, chunk);
      filled += chunk;
    }
  }

  /**
   *
   * @param buf
   * @param offset
   * @param len
   * @throws IOException
   */
  void readFully (byte[] buf, int offset, int len)
        throws IOException
  {
    while (len > 0) {
      int bytesRead;
      if ((bytesRead = connIn.read(buf, offset, len)) <= 0) {
        throw new EOFException();
      }

      offset += bytesRead;
      len -= bytesRead;
    }
  }

  /**
   * @throws IOException
   */
  int readInt()
        throws IOException
  {
    // read the four bytes of the int into the reusable buffer
    readFully(4);
    off = 0;

    return parseInt();
  }

  /**
   * read commands from connection until ready to service
   * a request
   */
  protected void readRequest ()
    throws IOException
  {
    super.readRequest();             // setup the servlet connection

    headers.clear();
    extraHeaders.clear();
    pathTranslated = null;
    servletPath = null;
    pathInfo = null;
    serverName = null;
    remoteHost = null;
    remoteAddr = null;
    remoteUser = null;
    authType = null;
    protocol = null;
    method = null;
    query = null;
    uri = null;
    serverPort = -1;
    secure = false;
    externalAttributeNames.setSize(0);
    jrunTarget = null;
    hasRequest = false;
    committed = false;
    delayedEx = null;

    // read commands until a request command is read
    int cmd;

    // set the timeout limit for the socket
    long endTime;

    endTime = System.currentTimeMillis() + timeout;

    // short socket timeout while waiting for the first command
    socket.setSoTimeout(1000);

    for (;;) {
      try {
        cmd = readInt();
      }
      catch (InterruptedIOException ex) {
        // if time not expired and not being shutdown then clear the
        // interrupt flag and loop again
        if (System.currentTimeMillis() >= endTime ||
            ((WorkerThread)Thread.currentThread()).isShutdown())
        {
          throw ex;
        }

        Thread.interrupted();
        continue;
      }

      socket.setSoTimeout(timeout);
      switch (cmd) {
      case 0:
        sendIndividualHeaders = false;

        parseHeaders(readString());

        // signal the thread that we have a request for it to process
        hasRequest = true;
        proxyIn.setContentLength(getContentLength());
        return;

      case 18:
        String name = readString();
        setAttribute(name, readString());
        externalAttributeNames.addElement(name);
        break;

      case 30:
        jrunTarget = new DispatchTarget(readString());
        break;

      case 31:
        sendIndividualHeaders = true;

        int len = readInt();
        readFully(len);
        off = 0;
        reqString = new String(sizeBuf, 0, 0, len);
        parseHeaders();

        // signal the thread that we have a request for it to process
        hasRequest = true;
        proxyIn.setContentLength(getContentLength());
        return;

      case 13:
        // send out the properties if requested
        proxyGetProps();
      }
    }
  }

  /**
   * @throws IOException
   */
  String readString()
        throws IOException
  {
    String str = null;
    int len = readInt();

    if (len > 0) {
      readFully(len);
      str = new String(sizeBuf, 0, 0, len);
    }

    return str;
  }

  /**
   * Dispatch the servlet needed for this request.
   */
  public void run () {
    if (hasRequest) {
      if (jrunTarget == null) {
        context.dispatch(this, this);
        svc.updateRequestMetrics();
      }
      else {
        context.dispatch(jrunTarget.getName(), this, this);
        svc.updateRequestMetrics();
      }
    }
  }

  /**
   * Method setSocket.
   * @param socket
   * @throws IOException
   */
  void setSocket (Socket socket) throws IOException {
    this.socket = socket;

    // notify commonly used objects that socket has been replaced
    setInputStream(proxyIn);
    connIn.setInputStream(socket.getInputStream());
    connOut.setOutputStream(socket.getOutputStream());

    // reset things that everyone uses
    delayedEx = null;
    hasRequest = false;
  }

  /**
   * Method setStatus.
   * @param statusCode
   * @param message
   */
  public void setStatus (int statusCode, String message) {
    try {
      writeInt(6);
      writeInt(statusCode);
      writeString(message);
    }
    catch (IOException ex) {
      delayedEx = ex;
    }

    if (! sendIndividualHeaders) {
      responseHeaders = new StringBuffer();
    }
  }

  /**
   * Method writeInt.
   */
  void writeInt (int i) throws IOException {
    sizeBuf[0] = (byte)(i >>> 24);
    sizeBuf[1] = (byte)((i >>> 16) & 0x000000FF);
    sizeBuf[2] = (byte)((i >>> 8) & 0x000000FF);
    sizeBuf[3] = (byte)(i & 0x000000FF);
    connOut.write(sizeBuf, 0, 4);
  }

  /**
   * Method writeString.
   * @param str
   */
  void writeString (String str)
      throws IOException
  {
    writeInt(str.length());
    connOut.print(str);
  }

}
