package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A field of a class file: its flags, name and type indexes and its
 * attributes, written back as read.
 */
public class ClassField {
	short access_flags, name_index, type_index, attributes_count;
	Vector attributes = new Vector();

	public void read(DataInputStream dis) throws IOException {
		access_flags = dis.readShort();
		name_index = dis.readShort();
		type_index = dis.readShort();
		attributes_count = dis.readShort();
		for (int i = 0 ; i < attributes_count ; i++) {
			ClassAttribute ca = new ClassAttribute(null);
			ca.read(dis);
			attributes.addElement(ca);
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(access_flags);
		dos.writeShort(name_index);
		dos.writeShort(type_index);
		dos.writeShort(attributes_count);
		for (int i = 0 ; i < attributes_count ; i++) {
			((ClassAttribute)attributes.elementAt(i)).write(dos);
		}
	}
}
