package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ConstantLong class represents a long constant pool entry.
 *
 */
public class ConstantLong extends BaseConstant {

	long			value;

	/**
	 * Constructor
	 */
	public ConstantLong() {
		// The tag byte is written by write() but not consumed by read(). The caller reads it first
		// to choose this class.
		super();
		tag = 5;		// CONSTANT_Long
	}

	/**
	 * Constructor
	 */
	public ConstantLong(long value) {
		this();
		this.value = value;
	}


	/**
	 * Get long value.
	 * 
	 * @return long
	 */
	public long getLong() {
		return value;
	}

	/**
	 * Read from stream.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws IOException {
		// Reads only the 8-byte value that follows the tag.
		value = stream.readLong();
	}


	/** 
	 * Convert to String.
	 *
	 * @return	String representation
	 */
	public String toString() {
		StringBuffer	buf = new StringBuffer();
		buf.append(this.getClass().getName());
		buf.append("[").append(value).append("]");
		return buf.toString();
	}

	/**
	 * Write object to stream.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeByte(getTag());
		stream.writeLong(getLong());
	}

}
