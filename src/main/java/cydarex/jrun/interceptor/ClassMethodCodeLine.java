package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The ClassMethodCodeLine class is used by the ClassMethodCodeLineNumberTable
 * to represent one line of information.
 */
public class ClassMethodCodeLine implements AttributeInterface {

	/**
	 * Every field is an unsigned two-byte value in the class file; write() keeps only the low 16
	 * bits of each.
	 */
	int			start_pc;
	int			line_number;
	Vector		constantPool;

	/**
	 * Constructor.
	 */
	public ClassMethodCodeLine(int start_pc, int line_number) {
		this.start_pc = start_pc;
		this.line_number = line_number;
	}

	/**
	 * Constructor.
	 *
	 * @param	constantPool	a reference to the class constant pool
	 */
	public ClassMethodCodeLine(Vector constantPool) {
		this.constantPool = constantPool;
	}

	/**
	 * Adjust relevant start_pc values
	 */
	public void adjustForInsertion(int insertAt, int byCount) {
		// Strictly less than: an entry starting exactly at insertAt keeps its offset, so code
		// inserted there joins that line. Example: start_pc 10 with 3 bytes inserted at 4 gives
		// 13; inserted at 10 it stays 10.
		if (insertAt < start_pc) {
			int new_start = start_pc + byCount;
			start_pc = new_start;
		}
	}

	/**
	 * Get attribute length.
	 *
	 * @return	attribute length
	 */
	public int getLength() {
		return 4;
	}

	/**
	 * Get line number.
	 */
	public int getLineNumber() {
		return line_number;
	}

	/**
	 * Get the start PC offset value.
	 */
	public int getStartPC() {
		return start_pc;
	}

	/**
	 * Read the class method code line info.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws java.io.IOException {
		// Unsigned reads keep offsets and line numbers above 32767 positive.
		start_pc = stream.readUnsignedShort();
		line_number = stream.readUnsignedShort();
	}

	/**
	 * Get a string representation of this object.
	 *
	 * @return	a String representation
	 */
	public String toString() {
		StringBuffer	buf = new StringBuffer();
		buf.append(" line ").append(line_number);
		buf.append(" starts at ").append(start_pc);
		return buf.toString();
	}

	/**
	 * Write the class method code line info.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws java.io.IOException {
		stream.writeShort(start_pc);
		stream.writeShort(line_number);
	}

}
