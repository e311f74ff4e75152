/*
 * Holds one method record of a class file: access flags, name and type indexes into the shared
 * constant pool, and its attributes. read parses them in that order, creating a
 * ClassMethodAttribute for each, and write emits the same layout, so edits made to an attribute
 * body, such as the Code body, reach the output.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ClassMethod {
	short access_flags, name_index, type_index, attributes_count;
	Vector attributes = new Vector();
	Vector constantPool;

	public ClassMethod(Vector constantPool) {
		this.constantPool = constantPool;
	}

	public short getAccessFlags() {
		return(access_flags);
	}

	/**
	 * Returns the first attribute whose body was parsed as Code, or null when no attribute was.
	 */
	public ClassMethodAttribute getCodeAttribute() {
		ClassMethodAttribute cma = null;
		int attributes_count = attributes.size();
		for (int i = 0 ; i < attributes_count ; i++) {
			ClassMethodAttribute possible = (ClassMethodAttribute)attributes.elementAt(i);
			if (possible.isCode()) {
				cma = possible;
				break;
			}
		}

		return(cma);
	}

	public String getName() {
		return(Util.getConstantUtf8(constantPool, name_index));
	}
	
	public short getNameIndex() {
		return(name_index);
	}
	
	public String getType() {
		return(Util.getConstantUtf8(constantPool, type_index));
	}
	
	public short getTypeIndex() {
		return(type_index);
	}

	public void read(DataInputStream dis) throws IOException {
		access_flags = dis.readShort();
		name_index = dis.readShort();
		type_index = dis.readShort();
		attributes_count = dis.readShort();
		for (int i = 0 ; i < attributes_count ; i++) {
			ClassMethodAttribute cma = new ClassMethodAttribute(constantPool);
			cma.read(dis);
			attributes.addElement(cma);
		}
	}

	/**
	 * The count written is the one read, not attributes.size(), so the attributes Vector must keep
	 * exactly that many elements.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(access_flags);
		dos.writeShort(name_index);
		dos.writeShort(type_index);
		dos.writeShort(attributes_count);
		for (int i = 0 ; i < attributes_count ; i++) {
			ClassMethodAttribute cma = (ClassMethodAttribute)attributes.elementAt(i);
			cma.write(dos);
		}
	}
}
