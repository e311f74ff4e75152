/*
 * Models a bytecode instruction made of just its opcode byte at a known code offset. It has no
 * operands to read and no branch targets to move on insertion, and subclasses with operands
 * override those hooks.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SingleByteInstruction implements InstructionInterface {

    Opcode opcode;
    int offset;

    public SingleByteInstruction(final Opcode op, final int offset) {
        opcode = op;
        this.offset = offset;
    }

    public void adjustForInsertion(final int instruction_offset,
            final int instruction_size, final boolean shiftEverything) {
    }

    public int getLength() {
        return 1;
    }

    public int getOffset() {
        return offset;
    }

    public Opcode getOpcode() {
        return opcode;
    }

    /**
     * Does nothing, because the opcode byte is already consumed and no operands follow it.
     */
    public void read(final DataInputStream dis) throws IOException {
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    @Override
	public String toString() {
        return String.valueOf(opcode);
    }

    /**
     * Emits only the opcode value as one byte, which matches a getLength of 1.
     */
    public void write(final DataOutputStream dos) throws IOException {
        dos.writeByte(opcode.getOpcode());
    }
}
