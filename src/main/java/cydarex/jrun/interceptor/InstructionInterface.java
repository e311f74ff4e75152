package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * All JVM instructions must implement the InstructionInterface
 * interface.
 */
public interface InstructionInterface {

	/**
	 * Return the length of an instruction.
	 *
	 * @return	instruction length
	 */
	public int getLength();

	/**
	 * get the offset for instruction
	 */
	public int getOffset();

	/**
	 * Return opcode object for instruction.
	 *
	 * @return	opcode object
	 */
	public Opcode getOpcode();

	/**
	 * Read the code instruction.
	 *
	 * @param	stream	the DataStream to read
	 *
	 * @exception	IOException on invalid format
	 */
	public void read(DataInputStream stream) throws IOException;

	/**
	 * Set the offset for instruction
	 */
	public void setOffset(int offset);

	/**
	 * Write the code instruction.
	 *
	 * @param	stream	the DataStream to write
	 *
	 * @exception	IOException on write error
	 */
	public void write(DataOutputStream stream) throws IOException;

	/**
	 * Adjust relevant branch refrences.
	 *
	 * @param	insertAt		index at where code is inserted
	 * @param	atDelta			amount of code inserted
	 * @param	isWideBranch	whether branch instruction is wide branch
	 */
	public void adjustForInsertion(int insertAt, int atDelta, boolean isWideBranch);

}
