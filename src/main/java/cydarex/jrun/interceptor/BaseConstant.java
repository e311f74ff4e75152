package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The base of the constant pool entries. A plain BaseConstant is the unused
 * slot after a long or a double: it reads and writes nothing.
 */
public class BaseConstant implements ConstantInterface {
	byte tag;

	public byte getTag() {
		return tag;
	}

	public void read(DataInputStream dis) throws IOException {
	}

	public void write(DataOutputStream dos) throws IOException {
	}
}
