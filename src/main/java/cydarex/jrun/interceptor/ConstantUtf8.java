package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**			<p>
 *			This type of constant is used to hold UTF-8 strings.
 *			<p>
 *			
 */
 
public class ConstantUtf8 extends BaseConstant {

	String			value;

	/**
	 * Constructor
	 */
	public ConstantUtf8() {
		super();
		tag = 1;		// CONSTANT_Utf8
	}

	public ConstantUtf8(String value) {
		this();
		this.value = value;
	}


	/**
	 * Get String data.
	 * 
	 * @return	String value
	 */
	public String getString() {
		return value;
	}

	/**
	 * Read from stream.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws IOException {
		// readUTF consumes the two-byte length and then the modified UTF-8 bytes, which writeUTF
		// mirrors. The tag byte is read by the caller.
		value = stream.readUTF();
	}


	/** 
	 * Convert to string.
	 */
	public String toString() {
		// Null until a value is set or read.
		return value;
	}

	/**
	 * Write object to stream.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeByte(getTag());
		stream.writeUTF(getString());
	}

}
