package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * ClassMethodCodeLocalVariableTable represents the local variable table for a given method.
 */
public class ClassMethodCodeLocalVariableTable implements AttributeInterface {

	/**
	 * This count drives both getLength() and write(). Entries keep their start_pc when code is
	 * inserted, because adjustForInsertion does nothing here.
	 */
	short				local_variables_count;
	Vector				locals = new Vector();
	Vector				constantPool;

	/**
	 * Constructor
	 *
	 * @param	constantPool	a reference to the class constant pool
	 */
	public ClassMethodCodeLocalVariableTable(Vector constantPool) {
		this.constantPool = constantPool;
	}

	/**
	 * Local variable entries are not adjusted for insertion.
	 */
	public void adjustForInsertion(int insertAt, int byCount) {
	}

	/**
	 * Get the length of the attribute.
	 *
	 * @return	the attribute length
	 */
	public int getLength() {
		// 10 bytes per element plus 2 bytes for the count
		return (local_variables_count * 10) + 2;
	}

	/**
	 * Read the local variable table.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws java.io.IOException {
		// Each entry is five two-byte fields, 10 bytes in all. Example: 3 entries give a length of
		// 3*10+2 = 32.
		local_variables_count = stream.readShort();
		for (int i = 0; i < local_variables_count; i++) {
			ClassMethodCodeVariable	v = new ClassMethodCodeVariable(constantPool);
			v.read(stream);
			locals.addElement(v);
		}
	}

	/**
	 * Write the local variable table.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws java.io.IOException {
		// Entries are written in the order they were read, so unchanged tables round-trip byte for
		// byte.
		stream.writeShort(local_variables_count);

		for (int i = 0; i < local_variables_count; i++) {
			ClassMethodCodeVariable v = (ClassMethodCodeVariable)locals.elementAt(i);
			v.write(stream);
		}
	}

}
