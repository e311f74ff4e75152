package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * ClassMethodUnknownAttribute represents an attribute we don't understand.
 */
public class ClassMethodUnknownAttribute implements AttributeInterface {

	Vector		constantPool;
	byte[]		data;
	/**
	 * Set by the caller from the attribute header before read(). The body is kept opaque and
	 * copied back unchanged.
	 */
	int			bytes_count;

	/**
	 * Constructor
	 *
	 * @param	constantPool	a reference to the class constant pool
	 */
	public ClassMethodUnknownAttribute(Vector constantPool, int bytes_count) {
		this.constantPool = constantPool;
		this.bytes_count = bytes_count;
	}

	/**
	 * Adjust attribute for insertion.
	 * NOTE: this is a no-op for unknown attributes.
	 *
	 * @param	insertAt, a int
	 * @param	byCount, a int
	 */
	public void adjustForInsertion(int insertAt, int byCount) {
		// no-op
	}

	/**
	 * Get the length of the attribute.
	 *
	 * @return	the attribute length
	 */
	public int getLength() {
		// Only the body length given at construction, not the attribute header.
		return bytes_count;
	}

	/**
	 * Read the unknown attribute.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws java.io.IOException {
		data = new byte[bytes_count];
		stream.readFully(data, 0, bytes_count);
	}

	/**
	 * Write the unknown attribute.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws java.io.IOException {
		// read() must have run first, since data is only allocated there.
		stream.write(data, 0, bytes_count);
	}

}
