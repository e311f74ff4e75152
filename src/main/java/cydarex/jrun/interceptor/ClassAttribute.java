/*
 * Holds one attribute as a name index and an uninterpreted byte body, read and written as a
 * two-byte name index, a four-byte length and that many bytes.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An attribute of a class or a field, kept as its raw bytes.
 */
public class ClassAttribute {
	short attribute_name_index;
	byte[] data;
	Vector constantPool;

	public ClassAttribute(Vector constantPool) {
		this.constantPool = constantPool;
	}

	public String getName() {
		// Needs the constant pool passed at construction, and the index is 1-based.
		return Util.getConstantUtf8(constantPool, attribute_name_index);
	}

	public void read(DataInputStream dis) throws IOException {
		attribute_name_index = dis.readShort();
		data = new byte[dis.readInt()];
		dis.readFully(data);
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(attribute_name_index);
		dos.writeInt(data.length);
		dos.write(data);
	}
}
