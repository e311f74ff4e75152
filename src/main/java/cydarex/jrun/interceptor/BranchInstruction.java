/*
 * Three-byte instruction whose signed 16-bit branch offset is relative to its own offset, as
 * toString's target shows, and is rewritten when code is inserted.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BranchInstruction extends SingleByteInstruction {
	int branchOffset;

	public BranchInstruction(Opcode opcode, int offset) {
		super(opcode, offset);
	}
	
	/**
	 * A forward branch grows when the insertion lies after it and before its target; skipLength
	 * also counts the target itself, so a branch at 10 with +6 becomes +9 after 3 bytes go in at
	 * 16, or stays +6 without it.
	 */
	public void adjustForInsertion(int newOffset, int orgLength, boolean skipLength) {
		// forward branch
		if (branchOffset > 0) {
			if (newOffset > getOffset()) {
				int computedOffset = getOffset() + branchOffset;
				if (skipLength)
					computedOffset++;
				// in between
				if (newOffset < computedOffset)
					branchOffset += orgLength;
			}
		// backward branch
		} else {
			if (newOffset < getOffset()) {
				if (newOffset >= getOffset() + branchOffset - orgLength)
					branchOffset -= orgLength;
			}
		}
	}

	public int getLength() {
		return(3);
	}
	
	public void read(DataInputStream dis) throws IOException {
		branchOffset = dis.readShort();
	}
	
	public String toString() {
		return(super.toString() + " branch +" + branchOffset + " (" + (getOffset() + branchOffset) + ")");
	}
	
	public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeShort(branchOffset);
	}
}
