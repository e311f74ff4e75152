/*
 * Wraps one 16-bit constant-pool index naming a class and resolves the name through its
 * ConstantClass entry and the ConstantUtf8 that entry points to.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ClassInterface {
	short class_index;
	Vector constantPool;

	public ClassInterface(Vector constantPool) {
		this.constantPool = constantPool;
	}
	
	public String getName() {
		String value = null;
		
		int nameIndex = getNameIndex();
		if (nameIndex != 0)
			value = ((ConstantUtf8)constantPool.elementAt(nameIndex - 1)).getString();
			
		return(value);
	}
	
	public int getNameIndex() {
		short nameIndex = 0;
		
		// Pool indexes start at 1, hence the -1; a zero class_index yields name index 0, which
		// getName turns into null.
		if (class_index != 0)
			nameIndex = ((ConstantClass)constantPool.elementAt(class_index - 1)).getNameIndex();
			
		return(nameIndex);
	}
	
	public void read(DataInputStream dis) throws IOException {
		class_index = dis.readShort();
	}
	
	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(class_index);
	}
}
