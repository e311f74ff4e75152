package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Instruction represents a Java instruction.
 */
public class Instruction {

	InstructionInterface	instructionObject;

	/**
	 * Constructor
	 */
	public Instruction(int opcodeValue, boolean wide, DataInputStream stream, int offset)
		throws IOException {

		// get the opcode
		Opcode		opcode = OpcodeTable.getOpcode(opcodeValue);

		// The caller has already consumed the opcode byte and passes its value in, so the stream
		// is positioned at the operands. The opcode sets tested below do not overlap, so the order
		// of the tests does not change the result. Opcodes in none of the sets become
		// SingleByteInstruction, and only IndexInstruction receives the wide flag.
		if (opcode != null) {
			if (isTableSwitch(opcodeValue))
				instructionObject = new TableSwitchInstruction(opcode, offset);
			else if (isLookupSwitch(opcodeValue))
				instructionObject = new LookupSwitchInstruction(opcode, offset);
			else if (isIndex(opcodeValue))
				instructionObject = new IndexInstruction(opcode, offset, wide);
			else if (isBranch(opcodeValue))
				instructionObject = new BranchInstruction(opcode, offset);
			else if (isBranchWide(opcodeValue))
				instructionObject = new BranchWideInstruction(opcode, offset);
			else
				instructionObject = new SingleByteInstruction(opcode, offset);
		} else {
			// An opcode missing from the table aborts parsing, with the value and offset in the
			// message.
			throw new IOException(RB.getString(this, "Instruction.BadOpcode", String.valueOf(opcodeValue), String.valueOf(offset)));
		}

		// read the specific subclass data
		if (instructionObject != null)
			instructionObject.read(stream);

	}

	/**
	 * Constructor
	 */
	public Instruction(InstructionInterface instructionObject) {
		// Wraps an instruction that is already built, with nothing read from a stream. The wrapped
		// object must be non-null before getOpcode(), isInvoke() or toString() are used.
		this.instructionObject = instructionObject;
	}

	/**
	 * Return the specific instruction object.
	 *
	 * @return	specific instruction object
	 */
	public InstructionInterface getInstruction() {
		return instructionObject;
	}

	/**
	 * Return the opcode object for this instruction.
	 */
	public Opcode getOpcode() {
		return instructionObject.getOpcode();
	}

 	/** 
	 * Return the opcode integer for this instruction.
	 *
	 * @return	opcode value from table
	 */
	public int getOpcodeValue() {
		return getOpcode().getOpcode();
	}

	/**
	 * Determine if the given instruction is a branch.
	 *
	 * @param	opcodeValue		potential opcode		
	 * @return	whether opcode is a branch instruction
	 */
	protected boolean isBranch(int opcodeValue) {
		boolean		b = false;
		// These branches carry a two-byte signed offset.
		if (	(opcodeValue == 0xA7) ||		// goto
				(opcodeValue == 0xA5) ||		// if_acmpeq
				(opcodeValue == 0xA6) ||		// if_acmpne
				(opcodeValue == 0x9F) ||		// if_icmpeq
				(opcodeValue == 0xA2) ||		// if_icmpge
				(opcodeValue == 0xA3) ||		// if_icmpgt
				(opcodeValue == 0xA4) ||		// if_icmple
				(opcodeValue == 0xA1) ||		// if_icmplt
				(opcodeValue == 0xA0) ||		// if_icmpne
				(opcodeValue == 0x99) ||		// ifeq
				(opcodeValue == 0x9C) ||		// ifge
				(opcodeValue == 0x9D) ||		// ifgt
				(opcodeValue == 0x9E) ||		// ifle
				(opcodeValue == 0x9B) ||		// iflt
				(opcodeValue == 0x9A) ||		// ifne
				(opcodeValue == 0xC7) ||		// ifnonnull
				(opcodeValue == 0xC6) ||		// ifnull
				(opcodeValue == 0xA8) ) {		// jsr
			b = true;
		}
		return b;
	}

	/**
	 * Determine if the given instruction is a wide branch.
	 *
	 * @param	opcodeValue		potential opcode		
	 * @return	whether opcode is a wide-branch instruction
	 */
	protected boolean isBranchWide(int opcodeValue) {
		boolean		b = false;
		// These branches carry a four-byte offset.
		if (	(opcodeValue == 0xC9) ||		// jsr_w
				(opcodeValue == 0xC8) ) {		// goto_w
			b = true;
		}
		return b;
	}

	/**
	 * Determine if the given instruction is an index instruction.
	 *
	 * @param	opcodeValue		potential opcode
	 * @return	whether opcode is an index instruction
	 */
	protected boolean isIndex(int opcodeValue) {
		boolean		b = false;
		// These operands hold a local slot, a constant pool index or an immediate (bipush, sipush,
		// newarray). All are read as raw bytes whose count comes from the opcode table.
		if (	(opcodeValue == 0x19) ||		// aload
				(opcodeValue == 0xBD) ||		// anewarray
				(opcodeValue == 0x3A) ||		// astore
				(opcodeValue == 0x10) ||		// bipush
				(opcodeValue == 0xC0) ||		// checkcast
				(opcodeValue == 0x18) ||		// dload
				(opcodeValue == 0x39) ||		// dstore
				(opcodeValue == 0x17) ||		// fload
				(opcodeValue == 0x38) ||		// fstore
				(opcodeValue == 0xB4) ||		// getfield
				(opcodeValue == 0xB2) ||		// getstatic
				(opcodeValue == 0x84) ||		// iinc
				(opcodeValue == 0x15) ||		// iload
				(opcodeValue == 0xC1) ||		// instanceof
				(opcodeValue == 0xB9) ||		// invokeinterface
				(opcodeValue == 0xB7) ||		// invokespecial
				(opcodeValue == 0xB8) ||		// invokestatic
				(opcodeValue == 0xB6) ||		// invokevirtual
				(opcodeValue == 0x36) ||		// istore
				(opcodeValue == 0x12) ||		// ldc
				(opcodeValue == 0x14) ||		// ldc2_w
				(opcodeValue == 0x13) ||		// ldc_w
				(opcodeValue == 0x16) ||		// lload
				(opcodeValue == 0x37) ||		// lstore
				(opcodeValue == 0xC5) ||		// multianewarray
				(opcodeValue == 0xBB) ||		// new
				(opcodeValue == 0xBC) ||		// newarray
				(opcodeValue == 0xB5) ||		// putfield
				(opcodeValue == 0xB3) ||		// putstatic
				(opcodeValue == 0xA9) ||		// ret
				(opcodeValue == 0x11) ) {		// sipush
			b = true;
		}
		return b;
	}

	/**
	 * Determine if the given instruction is an invoke instruction.
	 *
	 * @return	whether this instruction is an invoke instruction
	 */
	public boolean isInvoke() {
		int opcodeValue = getOpcodeValue();
		return	(opcodeValue == 0xB9) ||	// invokeinterface
				(opcodeValue == 0xB7) ||	// invokespecial
				(opcodeValue == 0xB8) ||	// invokestatic
				(opcodeValue == 0xB6);		// invokevirtual
	}

	/**
	 * Determine if the given instruction is a look-up switch.
	 *
	 * @param	opcodeValue a potential opcode
	 * @return	whether opcode is a lookup switch instruction
	 */
	protected boolean isLookupSwitch(int opcodeValue) {
		boolean		b = false;
		if (opcodeValue == 0xAB) {		// lookupswitch
			b = true;
		}
		return b;
	}

	/**
	 * Determine if the given instruction is a table switch
	 *
	 * @param	opcodeValue a potential opcode
	 * @return	whether opcode is a table switch instruction
	 */
	protected boolean isTableSwitch(int opcodeValue) {
		boolean		b = false;
		if (opcodeValue == 0xAA) {		// tableswitch
			b = true;
		}
		return b;
	}

	/**
	 * Convert to string.
	 *
	 * @return	a String representation
	 */
	public String toString() {
		StringBuffer		buf = new StringBuffer();
		// Prefixes the offset in parentheses, e.g. "(12) " before the instruction text.
		buf.append("(").append(instructionObject.getOffset()).append(") ");
		buf.append(instructionObject);
		return buf.toString();
	}

	/**
	 * Write instruction to given stream.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws IOException {
		instructionObject.write(stream);
	}

}
