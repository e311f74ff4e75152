/*
 * Models a method's Code attribute: stack and local limits, bytecode, exception handlers and
 * nested line-number and local-variable tables. The bytecode stays raw until getInstructions
 * decodes it into an Instruction list; from then on lengths and write use that list instead of
 * code_count. insertInstructionAt needs that list, so getInstructions must run first, and it keeps
 * dependent offsets consistent: branches before and after the insertion, handler ranges and the
 * nested tables.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class ClassMethodCode implements AttributeInterface {
	boolean debug = false;
	short max_stack, max_locals;
	int code_count;
	byte code[];
	short handlers_count;
	Vector handlers = new Vector();
	short attributes_count;
	Vector attributes = new Vector();
	Vector constantPool;
	/**
	 * Null until getInstructions runs; once set, getCodeLength, getLength and write switch from
	 * the raw bytes to this list.
	 */
	Vector instructions = null;
	boolean branchAdjustmentExcludesReturn;

	public ClassMethodCode(Vector constantPool) {
		this.constantPool = constantPool;
	}

	public void adjustForInsertion(int offset, int length) {
		// no action
	}

	/**
	 * Linear scan for the instruction starting exactly at offset; returns null when the offset
	 * falls inside an instruction or past the end.
	 */
	public InstructionInterface findInstruction(int offset) {
		InstructionInterface ii = null;
		for (int i = 0 ; i < instructions.size() ; i++) {
			InstructionInterface possible = ((Instruction)instructions.elementAt(i)).getInstruction();
			if (possible.getOffset() == offset) {
				ii = possible;
				break;
			}
		}
		return(ii);
	}

	public int getAttributesLength() {
		int size = 0;
		for (int i = 0 ; i < attributes.size() ; i++) {
			ClassMethodCodeAttribute cmca = (ClassMethodCodeAttribute)attributes.elementAt(i);
			size += cmca.getLength();
		}
		return(size);
	}

	/**
	 * After a 3-byte insertion into a 20-byte body this returns 23, while code_count still holds
	 * 20.
	 */
	public int getCodeLength() {
		int length = code_count;
		if (
			instructions != null) {
			length = 0;
			for (int i = 0 ; i < instructions.size() ; i++)
				length += ((Instruction)instructions.elementAt(i)).getInstruction().getLength();
		}
		return(length);
	}

	public int getHandlersLength() {
		int size = 0;
		for (int i = 0 ; i < handlers.size() ; i++) {
			ClassMethodCodeHandler cmmh = (ClassMethodCodeHandler)handlers.elementAt(i);
			size += cmmh.getLength();
		}
		return(size);
	}

	/**
	 * Decodes once and caches, so later calls return the same Vector and edits made through it
	 * persist.
	 */
	public Vector getInstructions() throws IOException {
		if (instructions == null) {
			instructions = new Vector();
			ByteArrayInputStreamWithPos bais = new ByteArrayInputStreamWithPos(code);
			DataInputStream dis = new DataInputStream(bais);
			try {
				int opcode;
				boolean expectParameterParts = false;
				// Reading past the last byte raises EOFException, which is the normal way out of
				// this loop.
				while (true) {
					int offset = bais.getPos();
					opcode = dis.readUnsignedByte();
					Instruction instruction;
					// After opcode 196 the next instruction is built with expectParameterParts
					// true; any other opcode resets the flag, so it covers one instruction only.
					if (opcode == 196) {
						instruction = new Instruction(opcode, expectParameterParts, dis, offset);
						instructions.addElement(instruction);
						expectParameterParts = true;
					} else {
						instruction = new Instruction(opcode, expectParameterParts, dis, offset);
						if (debug)
							System.out.println(instruction);
						instructions.addElement(instruction);
						expectParameterParts = false;
					}
				}
			} catch (EOFException ioe) {
				if (debug) {
					for (int i = 0 ; i < handlers.size() ; i++) {
						System.out.println(handlers.elementAt(i));
					}
					System.out.println("");
				}
			}
		}
		return(instructions);
	}

	/**
	 * Body length without the 6-byte attribute header: 12 fixed bytes (two 2-byte limits, the
	 * 4-byte code length, two 2-byte counts) plus code, 8 per handler and each nested attribute
	 * with its header.
	 */
	public int getLength() {
		int length = code_count;
		if (instructions != null)
			length = getCodeLength();
		length += getHandlersLength();
		length += getAttributesLength();
		length += 12;
		return(length);
	}

	/**
	 * Consults only the first LineNumberTable and returns 0 when there is none.
	 */
	public int getLineNumber(InstructionInterface instruction) {
		int lineNumber = 0;
		for (int i = 0 ; i < attributes.size() ; i++) {
			ClassMethodCodeAttribute cmca = (ClassMethodCodeAttribute)attributes.elementAt(i);
			AttributeInterface ai = cmca.getAttribute();
			if (ai instanceof ClassMethodCodeLineNumberTable) {
				ClassMethodCodeLineNumberTable cmlnt = (ClassMethodCodeLineNumberTable)ai;
				lineNumber = cmlnt.getLineForOffset(instruction.getOffset());
				break;
			}
		}
		return(lineNumber);
	}

	public ClassMethodCodeLineNumberTable getLineNumberTable() {
		ClassMethodCodeLineNumberTable cmlnt = null;
		for (int i = 0 ; i < attributes.size() ; i++) {
			ClassMethodCodeAttribute cmca = (ClassMethodCodeAttribute)attributes.elementAt(i);
			AttributeInterface ai = cmca.getAttribute();
			if (ai instanceof ClassMethodCodeLineNumberTable) {
				cmlnt = (ClassMethodCodeLineNumberTable)ai;
				break;
			}
		}
		return(cmlnt);
	}

	public short getMaxLocals() {
		return(max_locals);
	}

	public short getMaxStack() {
		return(max_stack);
	}

	/**
	 * The new instruction takes the offset of the one now at index, the end offset when appending,
	 * or 0 on an empty list; an index beyond the list size makes insertElementAt throw.
	 */
	public synchronized void insertInstructionAt(InstructionInterface newInstruction, int index) {
		int currentOffset = 0;

		// determine entering offset
		InstructionInterface followingInstruction = null;
		if (index < instructions.size()) {
			followingInstruction = ((Instruction)instructions.elementAt(index)).getInstruction();
			currentOffset = followingInstruction.getOffset();
		} else if (instructions.size() > 0) {
			followingInstruction = ((Instruction)instructions.lastElement()).getInstruction();
			currentOffset = followingInstruction.getOffset() + followingInstruction.getLength();
		}

		// insert instruction
		newInstruction.setOffset(currentOffset);
		Instruction instruction = new Instruction(newInstruction);
		instructions.insertElementAt(instruction, index);

		// adjust branches of the preceding instructions
		int length = instructions.size();
		currentOffset += newInstruction.getLength();
		for (int i = 0 ; i < index ; i++) {
			InstructionInterface info = ((Instruction)instructions.elementAt(i)).getInstruction();
				// Earlier instructions keep their offsets, so only forward branches past the
				// insertion change; for opcodes 182 to 185 of followingInstruction, and 177 when
				// branchAdjustmentExcludesReturn is set, a branch aimed exactly at the insertion
				// point keeps its offset and lands on the new instruction.
				boolean skipLength = true;
				int opcode = followingInstruction.getOpcode().getOpcode();
				if (opcode == 182 || opcode == 183 || opcode == 184 || opcode == 185)
					skipLength = false;
				if (branchAdjustmentExcludesReturn && opcode == 177)
					skipLength = false;
				info.adjustForInsertion(newInstruction.getOffset(), newInstruction.getLength(), skipLength);
		}

		// for all instructions following point of entry
		boolean handlerMatches[][] = new boolean[handlers_count][3];
		for (int i = index + 1 ; i < length ; i++) {
			InstructionInterface info = ((Instruction)instructions.elementAt(i)).getInstruction();
			int lastLength = info.getLength();
			int lastOffset = info.getOffset();
			// Length is read again after the move because an instruction's length may depend on
			// its offset.
			info.setOffset(currentOffset);
			int newLength = info.getLength();
			// Runs after setOffset, so a backward branch uses its shifted position: one at old 20
			// with -8 (target 12), with 3 bytes inserted at 15, moves to 23 and becomes -11, still
			// reaching 12.
			info.adjustForInsertion(newInstruction.getOffset(), newInstruction.getLength(), true);
			// the move changed this instruction's length, so shift all branches once more
			if (lastLength != newLength) {
				int deltaLength = newLength - lastLength;
				for (int j = 0 ; j < length ; j++)
					((Instruction)instructions.elementAt(j)).getInstruction().adjustForInsertion(info.getOffset(), deltaLength, true);
			}

			// fix handler offsets
			if (handlers_count > 0) {
				updateHandlerOffsets(handlerMatches, lastOffset, currentOffset);
			}
			currentOffset += newLength;
		}

		// update line number and local variable tables
		int numAttributes = attributes.size();
		// The nested tables receive only the inserted instruction's offset and length, not later
		// length deltas.
		for (int i = 0 ; i < numAttributes ; i++) {
			ClassMethodCodeAttribute cmca = (ClassMethodCodeAttribute)attributes.elementAt(i);
			cmca.adjustForInsertion(newInstruction.getOffset(), newInstruction.getLength());
		}
	}
	
	public void read(DataInputStream dis) throws IOException {
		max_stack = dis.readShort();
		max_locals = dis.readShort();
		code_count = dis.readInt();
		code = new byte[code_count];
		dis.read(code, 0, code_count);
		handlers_count = dis.readShort();
		for (int i = 0 ; i < handlers_count ; i++) {
			ClassMethodCodeHandler cmmh = new ClassMethodCodeHandler(constantPool);
			cmmh.read(dis);
			handlers.addElement(cmmh);
		}
		attributes_count = dis.readShort();
		for (int i = 0 ; i < attributes_count ; i++) {
			ClassMethodCodeAttribute cmca = new ClassMethodCodeAttribute(constantPool);
			cmca.read(dis);
			attributes.addElement(cmca);
		}
	}

	public void setBranchAdjustmentExcludesReturn(boolean branchAdjustmentExcludesReturn) {
		this.branchAdjustmentExcludesReturn = branchAdjustmentExcludesReturn;
	}
	
	public void setMaxLocals(short max_locals) {
		this.max_locals = max_locals;
	}

	public void setMaxStack(short max_stack) {
		this.max_stack = max_stack;
	}

	/**
	 * Remaps any handler start, end or handler PC equal to lastOffset onto currentOffset, once per
	 * field: handlerMatches stops a later instruction whose old offset equals the new value from
	 * moving it again, so with 3 bytes inserted at 10 a start of 16 becomes 19 and stays there.
	 */
	protected void updateHandlerOffsets(boolean handlerMatches[][], int lastOffset, int currentOffset) {
		for (int i = 0 ; i < handlers_count ; i++) {
			ClassMethodCodeHandler cmmh = (ClassMethodCodeHandler)handlers.elementAt(i);
			if (! handlerMatches[i][0] && cmmh.getStartPC() == lastOffset) {
				cmmh.setStartPC(currentOffset);
				handlerMatches[i][0] = true;
			}
			if (! handlerMatches[i][1] && cmmh.getEndPC() == lastOffset) {
				cmmh.setEndPC(currentOffset);
				handlerMatches[i][1] = true;
			}
			if (! handlerMatches[i][2] && cmmh.getHandlerPC() == lastOffset) {
				cmmh.setHandlerPC(currentOffset);
				handlerMatches[i][2] = true;
			}
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(max_stack);
		dos.writeShort(max_locals);
		// The code length comes from getCodeLength so it matches whichever form follows: decoded
		// instructions or the raw bytes.
		dos.writeInt(getCodeLength());
		if (instructions != null) {
			for (int i = 0 ; i < instructions.size() ; i++) {
				Instruction instruction = (Instruction)instructions.elementAt(i);
				instruction.write(dos);
				if (debug)
					System.out.println(" " + instruction);
			}
		} else
			dos.write(code, 0, code_count);
		dos.writeShort(handlers_count);
		for (int i = 0 ; i < handlers_count ; i++) {
			ClassMethodCodeHandler cmmh = (ClassMethodCodeHandler)handlers.elementAt(i);
			cmmh.write(dos);
			if (debug)
				System.out.println(" " + cmmh);
		}
		dos.writeShort(attributes_count);
		for (int i = 0 ; i < attributes_count ; i++) {
			ClassMethodCodeAttribute cmca = (ClassMethodCodeAttribute)attributes.elementAt(i);
			cmca.write(dos);
		}
	}
}
