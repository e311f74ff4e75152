package cydarex.jrun.zeus;

import cydarex.jrun.http.WebService;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The service that a Zeus web server front end connects to: a WebService
 * whose endpoints read the front end's CGI-style variables.
 */
public class ZeusService extends WebService {
	public Runnable createRunnable() throws InterruptedException {
		try {
			return new ZeusEndpoint(this, accept(), getTimeout());
		} catch (IOException ex) {
			if (ex instanceof InterruptedIOException)
				throw new InterruptedException();
			getLogger().logError(String.valueOf(ex.getMessage()), ex);
			return null;
		}
	}
}
