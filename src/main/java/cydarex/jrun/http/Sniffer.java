/*
 * Listens on a configured port and relays each accepted connection to a target host and port,
 * logging the traffic as it passes. init reads the init parameters, opens the server socket and
 * builds the localized log prefixes. Only if the socket opened does it start a daemon accept
 * thread running run. That loop hands each connection, with a sequential ID, to a SnifferRequest
 * on its own daemon thread. Each SnifferRequest reads the logger, level, content flag, target and
 * prefixes back through the getters.
 */
package cydarex.jrun.http;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.net.ServerSocket;
import java.net.Socket;

public class Sniffer extends ServletService implements Runnable {
    
    Logger logger;
    String servletInfo;
    String logLevel;
    int port;
    String targetHost;
    int targetPort;
    /**
     * When true, each request also logs message bodies as hex dump lines; set from the logcontent
     * parameter in init.
     */
    boolean logContent = false;
    String loggername;
    Thread thread;
    ServerSocket serverSocket;
    /**
     * Incremented only on the accept thread, so IDs are unique per Sniffer and the first
     * connection gets 1.
     */
    long requestID = 0;
    String acceptString;
    String headerString;
    String contentString;
    
    public String getAcceptString ()
    {
        return acceptString;
    }
    
    public String getContentString ()
    {
        return contentString;
    }
    
    public String getHeaderString ()
    {
        return headerString;
    }
    
    /**
     * Reads an integer init parameter; an absent value, or one that Integer.parseInt rejects such
     * as "80a", yields defval.
     */
    protected int getInt (String attr, int defval)
    {
        int retval = defval;
        String s = getInitParameter(attr);
        if (s != null)
        {
            try
            {
                retval = Integer.parseInt(s);
            }
            catch (Exception e)
            {
            }
        }
        return retval;
    }
    
    public String getLogLevel ()
    {
        return logLevel;
    }
    
    public Logger getLogger ()
    {
        return logger;
    }
    
    /**
     * Get some localized, human-readable information about this servlet.
     */
    public String getServletInfo()
    {
        // Looked up once and cached; later calls reuse the same string.
        if (servletInfo == null)
            servletInfo = RB.getString(this, "Sniffer.ServletInfo");
        return servletInfo;
    }
    
    public String getTargetHost ()
    {
        return targetHost;
    }
    
    public int getTargetPort ()
    {
        return targetPort;
    }
    
    public void init () throws Exception
    {
        loggername = getInitParameter("loggername");
        logger = LogManager.getLogger(loggername);
        logContent = PropertiesUtil.isTrue(getInitParameter("logcontent"));
        logLevel = getInitParameter("loglevel");
        if (logLevel == null)
        {
            logLevel = "debug";
        }
        // A port that is missing, non-numeric, zero or negative ends init here, so no socket is
        // opened and nothing listens.
        if ((port = getInt("port",-1)) <= 0)
        {
            logger.logError(RB.getString(this, "Sniffer.MissingPort",getServletInfo()));
            return;
        }
        targetHost = getInitParameter("target.host");
        if (targetHost == null)
        {
            targetHost = "localhost";
        }
        // The target port defaults to 80 and must differ from the listening port; equal ports end
        // init without a server.
        if ((targetPort = getInt("target.port", 80)) == port)
        {
            logger.logError(RB.getString(this, "Sniffer.InvalidPort",getServletInfo()));
            return;
        }
        
        try
        {
            serverSocket = new ServerSocket(port);
        }
        catch (Exception e)
        {
            // On failure serverSocket stays null; init still sets the prefixes, but the null check
            // below keeps the accept thread from starting.
            logger.logError(RB.getString(this, "Sniffer.ErrorCreatingServer", getServletInfo(), String.valueOf(port)), e);
        }
        
        // Set before the accept thread starts, so every SnifferRequest created by run sees these
        // prefixes.
        acceptString = RB.getString(this, "Sniffer.Accept", getServletInfo());
        headerString = RB.getString(this, "Sniffer.Header", getServletInfo());
        contentString = RB.getString(this, "Sniffer.Content", getServletInfo());
        
        if (serverSocket != null)
        {
            thread = new Thread(this);
            // Daemon threads, here and per request, do not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
    }
    
    public boolean isLogContent ()
    {
        return logContent;
    }
    
    public void run ()
    {
        logger.logInfo(RB.getString(this, "Sniffer.Listening",getServletInfo(), String.valueOf(port), targetHost+":"+targetPort));
        
        // Runs until accept or thread creation throws, for example when the server socket is
        // closed; the error is logged and the thread ends.
        while (true)
        {
            try
            {
                Socket socket = serverSocket.accept();
                // Pre-increment, so the first connection is labelled "1".
                SnifferRequest r  = new SnifferRequest(socket, String.valueOf(++requestID), this);
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.start();
            }
            catch (Exception e)
            {
                logger.logError(RB.getString(this, "Sniffer.Exiting", getServletInfo()), e);
                return;
            }
        }
    }
}
