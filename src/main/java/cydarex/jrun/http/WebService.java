package cydarex.jrun.http;

import cydarex.jrun.NetworkService;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The WebService accepts HTTP connections and hands them to WebEndpoint instances.
 * 
 */
public class WebService extends NetworkService {

	// helper variables
	private boolean useKeepAlive;
	Vector vpaths, rpaths;
	private String servletInfo;
	long lastDate;
	String lastDateString;

	/**
	 * Accepts the next connection and returns the endpoint that serves it.
	 * <p>
	 * If the current worker thread has no endpoint yet, a WebEndpoint is instantiated (and
	 * returned by the method). Otherwise the thread's previous endpoint is reused with the newly
	 * accepted socket.
	 */
	public Runnable createRunnable() throws InterruptedException {
		// get the currentThread and old service
		try {
			// The worker thread keeps the endpoint that swapRunnable parked on it, so each thread
			// reuses one WebEndpoint across connections and allocates one only on its first
			// connection.
			WebEndpoint s = (WebEndpoint) ((WorkerThread) Thread.currentThread()).getServletRequest();
			if (s != null) {
				s.setSocket(accept());
			} else {
				s = new WebEndpoint(this, accept(), getTimeout());
			}
			// Keep-alive is set again on every accept because a reused endpoint keeps the setting
			// from its previous connection.
			s.setKeepalive(useKeepAlive);
			return s;

		} catch (IOException ex) {
			// a timeout is reported as an interrupt
			if (ex instanceof InterruptedIOException)
				throw new InterruptedException();
			// unexpected exception
			else {
				if(getLogger().isErrorEnabled())
					getLogger().logError(ex.getMessage(), ex);
			}
			// Any other accept failure is logged and yields null instead of an endpoint.
			return null;
		}
	}

	/**
	 * Closes the endpoint of the given runnable.
	 */
	public void destroyRunnable(Runnable runnable, int status) {
		// Failures while closing are reported only at debug level and are not rethrown.
		try {
			((WebEndpoint)runnable).close();
		} catch (IOException ex) {
			if(getLogger().isDebugEnabled())
				getLogger().logDebug(RB.getString(this,"WebService.ExWhileClosing"), ex);
		}
	}

	/**
	 * Returns a short description of the service, loaded from the resource bundle.
	 * 
	 * @return a short info about the service
	 */
	public String getServletInfo() {
		if (servletInfo == null)
			servletInfo = RB.getString(this,"WebService.ServletInfo");
		return servletInfo;
	}
	
	public void init() throws Exception {
		useKeepAlive = getBooleanParameter("keepalive.active", false);

		// get physical paths and vpaths
		String k, p = null;
		
		vpaths = new Vector();
		rpaths = new Vector();
		for (Enumeration e = getInitParameterNames(); e.hasMoreElements();) {
			k = (String) e.nextElement();
			// The six characters of "paths." are stripped, so "paths.docs" adds "docs" to vpaths
			// and its value to rpaths at the same index; the two vectors stay parallel.
			if (k.startsWith("paths.")) {
				vpaths.addElement(k.substring(6));
				rpaths.addElement(getInitParameter(k));
			}
		}		

		lastDate = 0L;
		super.init();
	}

	public Runnable swapRunnable(Runnable thr) throws InterruptedException {
		WebEndpoint se = (WebEndpoint) thr;

		// An endpoint without a socket is not read from; it is only parked on the thread for
		// createRunnable to reuse.
		if (se.getSocket() != null) {
			try {
				
				se.readRequest();
				return se;
				
			} catch (IOException ex) {
				// a timeout is reported as an interrupt
				if (ex instanceof InterruptedIOException)
					throw new InterruptedException();
				// unexpected exception
				else {
					if(getLogger().isDebugEnabled())
						getLogger().logDebug(String.valueOf(ex.getMessage()), ex);
				}
			}

			// on exception, destroy current runnable()
			destroyRunnable(se, EXCEPTION);
			((WorkerThread) Thread.currentThread()).setServletRequest(se);
			// After a failed read the endpoint is closed with status EXCEPTION but still parked on the
			// thread, so the next accept reuses it.
			return null;
			
		} else {
			((WorkerThread) Thread.currentThread()).setServletRequest(se);
			return null;
		}
	}

}
