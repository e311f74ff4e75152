/*
 * Class loader that resolves classes and resources only through the system class loader, never
 * through a parent; the private constructor makes INSTANCE, returned by instance(), its only
 * object.
 */
package cydarex.jrun.servlet;

import java.io.InputStream;
import java.net.URL;

class SystemClassLoader extends ClassLoader {
	private SystemClassLoader () {
		super ();
	}
	public URL getResource (String name) {
		return getSystemResource (name);
	}
	public InputStream getResourceAsStream (String name) {
		return getSystemResourceAsStream (name);
	}
	public static ClassLoader instance () {
		return INSTANCE;
	}
	public Class loadClass (String name) throws ClassNotFoundException {
		return findSystemClass (name);
	}
	protected Class loadClass (String name, boolean resolve) throws ClassNotFoundException {
		Class c = findSystemClass (name);
		if (resolve) {
			resolveClass (c);
		}
		return c;
	}
	public static final ClassLoader INSTANCE = new SystemClassLoader ();
}
