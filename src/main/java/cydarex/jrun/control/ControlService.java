package cydarex.jrun.control;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.NetworkService;
import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The Service class performs the service of restarting the JVM.
 * This class is not intended to be used as a direct part of a server.
 *
 * Arguments to the service:
 *
 * prefix.endpoint.main.port		The port on which the server listens to
 *				special commands.
 * prefix.endpoint.main.bindaddress	The address to connect to
 *				(defaults to 127.0.0.1).
 *
 */
public class ControlService extends NetworkService {

	/**
	 * The PING_CODE is used to check if the JVM is still running.
	 */
	public static final int PING_CODE = 3;

	/**
	 * The SHUTDOWN_CODE is used to shut down the JVM in a controlled manner.
	 */
	public static final int SHUTDOWN_CODE = 158342945;

	/**
	 * The RESTART_CODE is used to restart.
	 */
	public static final int RESTART_CODE = 398418903;

	/**
	 * This code is returned to the caller when the the specified command has been acknowledged.
	 */
	public static final int ACK_CODE = 42;

	private Logger logger;
	public ControlService() {
		logger = LogManager.getLogger();
	}

	/**
	 *
	 * Creates a command handler.
	 */
	public Runnable createRunnable() throws InterruptedException {
		try {
			return new ControlEndpoint(accept(), this);
		} catch (IOException e) {
			if ( e instanceof InterruptedIOException ) throw new InterruptedException();
			return null;
		}
	}


	/**
	 * Destroys the given runnable by closing the connection.
	 */
	public void destroyRunnable(Runnable runnable, int reason) {
		try {
			((ControlEndpoint) runnable).socket.close();
		} catch ( IOException e ) {
			getLogger().logError(RB.getString(this,"ControlService.IOError"), e);
		}
	}

	/**
	 * Initializes the following class variables: port, bindAddr
	 * The values are retrieved from the ServletConfig.
	 * @param config the servlet configuration
	 */
	private void getConfig(ServletConfig config) throws ServletException {
		// Initialize the server port
		port = -1;
		String name, value, prefix;
		for ( Enumeration e = config.getInitParameterNames(); e.hasMoreElements(); ) {
			name = (String) e.nextElement();
			if (!name.endsWith(".class")) continue;
			value = config.getInitParameter(name);
			if ( value.equals(getClass().getName()) ) {
				prefix = name.substring(0, name.indexOf('.'));
				try {
					value = config.getInitParameter(prefix + ".endpoint.main.port");
					if (value != null) port = Integer.parseInt(value);
				}
				catch (IllegalArgumentException ignore) { port = -1; }

				// Initialize the bind address
				bindAddr = config.getInitParameter(prefix + ".endpoint.main.bindaddress");
				if ((bindAddr == null)||(bindAddr.equals("*"))) bindAddr = "127.0.0.1";
				break;
			}
		}
		if (port == -1) {
			throw new ServletException(RB.getString(this,"ControlService.PortUndefined"));
		}
	}

	/**
	 * @return a short description of the servlet.
	 */
	public String getServletInfo() {
		return RB.getString(this,"ControlService.description");
	}


	/**
	 * This method opens a socket connection to the port of the server and sends the RESTART_CODE code to it.
	 */
	public void restart (ServletConfig config) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.logDebug(RB.getString(this,"ControlService.SendingRestart"));
		}
        try { 
			sendCommand(config, RESTART_CODE);
		} 
		catch (Exception e) { // server is not running
		}
	}
	
	private boolean sendCommand (ServletConfig config, int command) throws ServletException, IOException {
		Socket socket;
		DataInputStream dis;
		DataOutputStream dos;
		boolean done = false;

		getConfig(config);

		int error_cnt = 0;
		while (!done)
		{
			socket = null;
			try
			{
				socket = new Socket(bindAddr, port);
				socket.setSoTimeout(5000); // 5 second timeout on the ACK
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());

				dos.writeInt(command);
				dos.flush();

   			    if (dis.readInt() == ACK_CODE) done = true;
            }
			catch (IOException io)
			{
				error_cnt++;
				if (error_cnt > 5) break;
				if (logger.isDebugEnabled())
					logger.logDebug(RB.getString(this,"ControlService.Retrying"), io);
			}
			finally
			{
				// close the socket
			    if (socket != null)
			    {
					try { socket.close(); }
					catch (IOException ex) {}
      			}
			}
		}

		if (done == true)
		{
			if (logger.isDebugEnabled())
				logger.logDebug(RB.getString(this,"ControlService.Done"));
			return true;
		}
		if (logger.isDebugEnabled())
			logger.logDebug(RB.getString(this,"ControlService.NotAcknowledged"));
		return false;
	}

	/**
	 * This method opens a socket connection to the port of the server and sends the PING_CODE code to it.
	 */
	public boolean status (ServletConfig config) {
        if (logger.isDebugEnabled()) {
		logger.logDebug(RB.getString(this,"ControlService.SendingStatus"));
        }
        try { 
			if (sendCommand(config, PING_CODE))
				return true;
		} 
		catch (Exception e) { // server is not running
		}
		return false;	
	}

	/**
	 * This method opens a socket connection to the port of the server and sends the SHUTDOWN_CODE code to it.
	 */
	public void stop (ServletConfig config) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.logDebug(RB.getString(this,"ControlService.SendingShutdown"));
        }
        try { 
			sendCommand(config, SHUTDOWN_CODE);
		} 
		catch (Exception e) { // server is not running
		}
	}

	/**
	 * Swap the handler.  All we can do is destroy the runnable
	 * at this point.
	 */
	public Runnable swapRunnable(Runnable _rt) throws InterruptedException
	{
		destroyRunnable(_rt, SHUTDOWN);
		return null;
	}
}
