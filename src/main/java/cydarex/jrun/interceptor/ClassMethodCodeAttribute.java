/*
 * Parses one attribute nested in a Code body, accepting only LineNumberTable and
 * LocalVariableTable; any other name, or a name index not pointing at a Utf8 pool entry, aborts
 * parsing with IOException. Insertion offsets are forwarded to the parsed table.
 */
package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ClassMethodCodeAttribute {
	short attribute_name_index;
	int bytes_count;
	AttributeInterface attribute;
	Vector constantPool;

	public ClassMethodCodeAttribute(Vector constantPool) {
		this.constantPool = constantPool;
	}

	public void adjustForInsertion(int offset, int length) {
		attribute.adjustForInsertion(offset, length);
	}

	public AttributeInterface getAttribute() {
		return(attribute);
	}

	/**
	 * Adds the 6-byte header: a 2-byte name index and a 4-byte length.
	 */
	public int getLength() {
		return(attribute.getLength() + 6);
	}

	public void read(DataInputStream dis) throws IOException {
		attribute_name_index = dis.readShort();
		bytes_count = dis.readInt();
		ConstantInterface constant = (ConstantInterface)constantPool.elementAt(attribute_name_index - 1);
		if (!(constant instanceof ConstantUtf8))
			throw(new IOException(RB.getString(this,"ClassMethodCodeAttribute.InvalidCode", constant)));
		String name = ((ConstantUtf8)constant).getString();

		if (name.equals("LineNumberTable"))
			attribute = new ClassMethodCodeLineNumberTable(constantPool);
		else if (name.equals("LocalVariableTable"))
			attribute = new ClassMethodCodeLocalVariableTable(constantPool);
		else
			throw(new IOException(RB.getString(this,"ClassMethodCodeAttribute.InvalidCodeName", name)));
		attribute.read(dis);
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(attribute_name_index);
		// The length is recomputed from the body, so the bytes_count read earlier is never written
		// back.
		dos.writeInt(attribute.getLength());
		attribute.write(dos);
	}
}
