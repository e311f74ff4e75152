package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * ClassMethodCodeVariable represents one entry of a method's local variable table.
 */
public class ClassMethodCodeVariable implements AttributeInterface {

	/**
	 * Field order matches the class file entry. read() and write() must keep this same order.
	 */
	short		start_pc;
	short		length;
	short		name_index;
	short		type_index;
	short		slot;
	Vector		constantPool;

	/**
	 * Constructor
	 *
	 * @param	constantPool	a reference to the class constant pool
	 */
	public ClassMethodCodeVariable(Vector constantPool) {
		this.constantPool = constantPool;
	}

	/**
	 *	Local variable entries are not adjusted for insertion.
	 */
	public void adjustForInsertion(int insertAt, int byCount) {
	}

	/**
	 * Get the length of the attribute.
	 *
	 * @return	the attribute length
	 */
	public int getLength() {
		// Five two-byte fields, 5*2 = 10.
		return 10;
	}

	/**
	 * Read the local variable.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws java.io.IOException {
		// readShort sign-extends values above 32767, and writeShort writes back the same 16 bits,
		// so the entry round-trips exactly.
		start_pc = stream.readShort();
		length = stream.readShort();
		name_index = stream.readShort();
		type_index = stream.readShort();
		slot = stream.readShort();
	}

	/**
	 * Write the local variable.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws java.io.IOException {
		stream.writeShort(start_pc);
		stream.writeShort(length);
		stream.writeShort(name_index);
		stream.writeShort(type_index);
		stream.writeShort(slot);
	}

}
