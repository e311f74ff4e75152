package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ConstantDouble represents a double constant pool entry.
 *
 */

public class ConstantDouble extends BaseConstant {

	double			value;

	/**
	 * Constructor.
	 */
	public ConstantDouble() {
		super();
		// The tag byte is written by write() but not consumed by read(). The caller reads it first
		// to choose this class.
		tag = 6;		// CONSTANT_Double
	}

	/**
	 * Constructor.
	 */
	public ConstantDouble(double value) {
		this();
		this.value = value;
	}


	/**
	 * Get double value.
	 *
	 * @return	double value
	 */
	public double getDouble() {
		return value;
	}

	/**
	 * Read from stream.
	 *
	 * @param	stream, the DataStream to read
	 */
	public void read(DataInputStream stream) throws IOException {
		// Reads only the 8-byte value that follows the tag.
		value = stream.readDouble();
	}


	/** 
	 * Convert to string.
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
		stream.writeDouble(getDouble());
	}

}
