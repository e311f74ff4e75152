package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Parses one method attribute header, then picks the body parser by the attribute's name:
 * Exceptions, Code, or an opaque body sized by the stored byte count.
 */
public class ClassMethodAttribute {
	short attribute_name_index;
	int bytes_count;
	Vector constantPool;
	AttributeInterface attribute;

	public ClassMethodAttribute(Vector constantPool) {
		this.constantPool = constantPool;
	}

	public AttributeInterface getAttribute() {
		return(attribute);
	}

	public boolean isCode() {
		return(attribute instanceof ClassMethodCode);
	}

	public void read(DataInputStream dis) throws IOException {
		attribute_name_index = dis.readShort();
		bytes_count = dis.readInt();
		String name = null;
		// The name may be a Utf8 entry or a String entry pointing at one; any other pool entry
		// aborts parsing with IOException.
		ConstantInterface constant = (ConstantInterface)constantPool.elementAt(attribute_name_index - 1);
		if (constant instanceof ConstantUtf8)
			name = ((ConstantUtf8)constant).getString();
		else if (constant instanceof ConstantString) {
			short stringIndex = ((ConstantString)constant).getStringIndex();
			name = ((ConstantUtf8)constantPool.elementAt(stringIndex - 1)).getString();
		} else
			throw(new IOException(RB.getString(this,"ClassMethodAttribute.InvalidMethod", constant)));

		if (name.equals("Exceptions"))
			attribute = new ClassMethodExceptions(constantPool);
		else if (name.equals("Code"))
			attribute = new ClassMethodCode(constantPool);
		else
			attribute = new ClassMethodUnknownAttribute(constantPool, bytes_count);
		attribute.read(dis);
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(attribute_name_index);
		// The length field is recomputed from the body instead of reusing bytes_count, so it stays
		// right after instructions are inserted into a Code body.
		dos.writeInt(attribute.getLength());
		attribute.write(dos);
	}
}
