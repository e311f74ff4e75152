/*
 * Reads and writes a branch whose offset takes four bytes.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A branch with a four-byte offset (goto_w, jsr_w).
 */
public class BranchWideInstruction extends BranchInstruction {
	public BranchWideInstruction(Opcode opcode, int offset) {
		super(opcode, offset);
	}

	public int getLength() {
		// One opcode byte plus the four offset bytes.
		return(5);
	}

	public void read(DataInputStream dis) throws IOException {
		// The opcode byte is not read here, but write puts it back before the offset.
		branchOffset = dis.readInt();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeByte(opcode.getOpcode());
		dos.writeInt(branchOffset);
	}
}
