package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ConstantFloat class represents a float constant pool entry.
 *
 */
public class ConstantFloat extends BaseConstant {

	float			value;

	/**
	 * Constructor
	 */
	public ConstantFloat() {
		// The tag byte is written by write() but not consumed by read(). The caller reads it first
		// to choose this class.
		super();
		tag = 4;		// CONSTANT_Float
	}

	/**
	 * Constructor
	 */
	public ConstantFloat(float value) {
		this();
		this.value = value;
	}


	/**
	 * Get float data.
	 * 
	 * @return int
	 */
	public float getFloat() {
		return value;
	}

	/**
	 * Read from stream.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws IOException {
		// Reads only the 4-byte big-endian value that follows the tag.
		value = stream.readFloat();
	}


	/** 
	 * Convert to string.
	 *
	 * @return	a String representation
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
		stream.writeFloat(getFloat());
	}

}
