package cydarex.jrun.ejb;

import cydarex.ejipt.Ejipt;
import cydarex.jrun.Logger;

/**
 *	Class extends from EJIPT and writes its logging to a global logger.
 */
	
class EjbServer extends Ejipt {
	
	
	/**
	 * Set before construction so logging that happens inside the super constructor already has a
	 * logger to use.
	 */
	static Logger	g_logger;  // static logger we can use from constructor.
	Logger			logger;    // logger to use.
	
	EjbServer() throws Exception {
		super ( true );

		logger = g_logger;
	}
	
	Logger getLogger() {
		// Falls back to the static logger while the instance field is still unset during the super
		// constructor.
		if ( logger == null )
			return g_logger;
		
		return logger;
	}
	
	public void logError(String message) {
		getLogger().logError (message);
	}
	
	public void logException(Exception e) {
		getLogger().logError (e.getMessage(), e);
	}
	
	public void logException(String message, Exception e) {
		getLogger().logError (message, e);
	}
	
	public void logMessage(String message) {
		getLogger().logInfo (message);
	}
	
	public void logWarning(String message) {
		getLogger().logWarning (message);
	}
	
}
