package cydarex.jrun.interceptor;

import java.util.Vector;

/**
 * Constant pool lookups shared by the class file parts.
 */
public class Util {
	/**
	 * Returns the string of the Utf8 entry at the 1-based <var>index</var>,
	 * or null when that entry is not a Utf8, as RawClass.getConstantUtf8 does.
	 */
	public static String getConstantUtf8(Vector constantPool, short index) {
		Object ci = constantPool.elementAt(index - 1);
		return (ci instanceof ConstantUtf8) ? ((ConstantUtf8)ci).getString() : null;
	}
}
