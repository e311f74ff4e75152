package cydarex.jrun.interceptor;

import java.io.IOException;

/**
 *  Implement this to register with the InterceptClassLoader to be called each
 *  time a class is loaded.
 *  @see InterceptClassLoader
 */

public interface InterceptInterface {
	public void classLoaded(String classname, Class cls);
	/**
	 * Returning true makes the loader read and define this class itself.
	 */
	public boolean isLoadedByInterceptor(String classname);
	/**
	 * Return null to leave the class to the system loader.
	 */
	public byte[] modifyLoadedClass(String classname, byte[] classdata) throws IOException;
}
