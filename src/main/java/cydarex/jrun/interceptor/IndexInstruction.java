package cydarex.jrun.interceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IndexInstruction represents a Java instruction which
 * has a index byte(s) for an operand.
 *
 */
public class IndexInstruction extends SingleByteInstruction {

	byte[]			data;
	/**
	 * The wide prefix doubles the operand size read below.
	 */
	boolean			wide;

	/**
	 * Constructor
	 */
	public IndexInstruction(Opcode opcode, int offset) {
		this(opcode, offset, false);
	}

	/**
	 * Constructor
	 */
	public IndexInstruction(Opcode opcode, int offset, boolean wide) {
		super(opcode, offset);
		this.wide = wide;
	}

 	/**
	 * Return the raw data for this instruction.
	 *
	 * @return	raw instruction data
	 */
	public byte[] getData() {
		return data;
	}

 	/**
	 * Return the index value for this instruction.
	 *
	 * @return	index value for this instruction
	 *
	 * @exception	IOException on invalid data format
	 */
	public short getIndexValue() throws IOException {
		ByteArrayInputStream	bais = new ByteArrayInputStream(data);
		DataInputStream			dis = new DataInputStream(bais);
		// Reads the first two operand bytes as a signed big-endian index. A one-byte operand, such
		// as a non-wide iload, has too little data and the read throws EOFException.
		return dis.readShort();
	}

	/**
	 * Return the length of this instruction.
	 *
	 * @return	the instruction length
	 */
	public int getLength() {
		// Counts the opcode byte and the operands but not any wide prefix byte. Example:
		// invokevirtual with 2 operand bytes gives 3.
		return data.length+1;		// data length plus 1 for 1 opcode byte
	}



	/**
	 * Return the padding bytes for memory alignment voodoo.
	 *
	 * @param	offset	the offset of the instruction in the code area
	 * @return	number of padding bytes
	 */
	protected int getPadding(int offset) {
		int padding = 0;
		// Pads so the bytes after the opcode start on a 4-byte boundary. Example: offset 5 gives
		// (5+1)%4 = 2, so 2 padding bytes; offset 3 gives 0.
		int mod = ((offset+1) % 4);
		if (mod > 0) {
			padding = (4 - mod);
		}
		return padding;
	}

	/**
	 * Read instruction from given stream.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws IOException {
		// The operand byte count comes from the opcode table. A wide prefix doubles it, e.g. 1
		// byte for iload becomes 2.
		int bytes = opcode.getLength();
		if (wide)
			bytes *= 2;
		data = new byte[bytes];
		stream.read(data, 0, bytes);
	}

	/**
	 * Set the raw data for this instruction.
	 *
	 * @param	data raw data for this instruction
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Set the index value for this instruction.
	 *
	 * @param value the index value
	 */
	public void setIndexValue(short value) throws IOException {
		ByteArrayOutputStream	baos = new ByteArrayOutputStream();
		DataOutputStream		dos = new DataOutputStream(baos);
		dos.writeShort(value);
		// Replaces data with exactly two bytes, so getLength() becomes 3.
		setData(baos.toByteArray());
	}

	/**
	 * Write instruction to given stream.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws IOException {
		// The superclass writes the opcode byte before the operands.
		super.write(stream);
		stream.write(data, 0, data.length);
	}

}
