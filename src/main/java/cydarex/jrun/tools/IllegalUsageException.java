package cydarex.jrun.tools;

/**
 * The command line or the application's descriptor asks for something the
 * tool cannot do; the usage is printed.
 */
class IllegalUsageException extends Exception {
	IllegalUsageException(String message) {
		super(message);
	}
}
