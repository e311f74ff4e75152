package cydarex.jrun.control;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

import unnamed.JRun;

class ControlEndpoint implements Runnable {
	private Logger logger;
	Socket socket;
	ControlService svc;	

	ControlEndpoint(Socket socket, ControlService svc) {
		this.socket = socket;
		this.svc = svc;
		this.logger = LogManager.getLogger();
	}

	/**
	 * Let's try to shut down ourselves... if there's a timout
	 */
	public void fallbackShutdown(int code) {
		//
		// Now, create a thread that will do a real shutdown
		// after the timeout period has elapsed.  This will give us
		// a bit of time to clean up, but also ensures that we'll
		// be terminated even if a rogue thread keeps the process alive
		//
		ServletConfig config = svc.getServletConfig();
  	    String  value = config.getInitParameter("shutdown.timeout");

		int timeout = 5;
		try {
	    	if (value!=null)
	    		timeout = Integer.parseInt(value);
	    } catch (NumberFormatException badTime) { // default to 5 ...
	      	logger.logError(RB.getString(this,"ControlService.NotValidTime", value));
	    }
	    if (timeout > 0 ) new ShutdownThread(code, timeout).start();
	}


	/**
	 * Handshake with the controlling JVM to exchange information
	 */
	public void run() {
		try {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			int code = dis.readInt();
			if (code == ControlService.SHUTDOWN_CODE) {
			    dos.writeInt(ControlService.ACK_CODE);
                dos.flush();
			    if (logger.isDebugEnabled()) {
				    logger.logDebug(RB.getString(svc,"ControlService.ReceivedShutdown"));
			    }
		    	((Servlet)svc.getServletContext()).destroy(); 

		    	fallbackShutdown(0);
			}

			else if (code == ControlService.PING_CODE) {
   			    dos.writeInt(ControlService.ACK_CODE);
                dos.flush();
			    if (logger.isDebugEnabled()) {
				    logger.logDebug(RB.getString(svc,"ControlService.ReceivedStatus"));
			    }
			}

			else if (code == ControlService.RESTART_CODE) {
   			    dos.writeInt(ControlService.ACK_CODE);
                dos.flush();
			    if (logger.isDebugEnabled()) {
				    logger.logDebug(RB.getString(svc,"ControlService.ReceivedRestart"));
			    }
			    JRun.restart();
			}
			
            // Closing the output stream will close the socket
            dos.close();
		} catch (IOException ioe)
		{
	      	logger.logError(RB.getString(this,"ControlService.IOError"), ioe);
		} catch (Throwable t)
		{
	      	logger.logError(RB.getString(this, "ControlService.IOError"), t);
		}
	}
}
