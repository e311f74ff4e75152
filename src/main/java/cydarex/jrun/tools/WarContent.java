package cydarex.jrun.tools;

import java.io.IOException;

/**
 * The contents of a web application to deploy: a web archive or an expanded
 * directory.
 */
abstract class WarContent {
	/**
	 * Puts the contents into the web application's directory.
	 */
	abstract void deploy() throws IOException;
}
