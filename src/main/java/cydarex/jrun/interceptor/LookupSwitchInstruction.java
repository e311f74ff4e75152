/*
 * Models a lookupswitch instruction. read parses the aligned operand block into a default target
 * and key/target pairs, write emits it with the same zero padding, and getLength gives its size.
 * Targets are relative to the instruction offset, so adjustForInsertion and setOffset keep them
 * consistent.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LookupSwitchInstruction extends SingleByteInstruction {

    int default_offset;
    int numPairs;
    
    /**
     * Each row holds a match key at [0] and its relative branch target at [1].
     */
    int jumpTable[][];

	public LookupSwitchInstruction(Opcode op, int offset) {
		super(op, offset);
	}
    public void adjustForInsertion(int offset, int size, boolean greaterThan) {
        if ( offset <= getOffset()) return; // if the insertion is <= the offset, ignore
        
        // Only targets at or past the insertion point grow by size, because this instruction
        // itself stays put.
        if ( offset <= default_offset + getOffset()) default_offset += size;
        for (int i=0; i<numPairs; i++) {
            if (offset <= jumpTable[i][1] + getOffset()) jumpTable[i][1] += size;
        }
    }
	public int getLength() {
		// opcode byte, padding, default and pair count, then the pairs
		return 1 + getPadding(offset) + 8 + 8*numPairs;
	}
    /**
     * Gives the bytes needed after the opcode byte at this offset to reach a multiple of four;
     * e.g. offset 5 gives mod 2, padding 2, operands at 8.
     */
    protected int getPadding(int size) {
        int mod = (size+1) % 4;
        int padding = 0;
        if ( mod > 0 ) padding = 4-mod;
        return padding;
    }
	public void read(DataInputStream di) throws IOException {
		
        // read the padding
        int pad = getPadding(offset);
        for (int i=0; i<pad; i++) di.readByte();
        
        default_offset = di.readInt();
        numPairs = di.readInt();
        jumpTable = new int[numPairs][2];
        for (int i=0; i<numPairs; i++) {
            jumpTable[i][0] = di.readInt();
            jumpTable[i][1] = di.readInt();
        }
	}
	public void setOffset(int i) {
        int oldPad = getPadding(offset);
        int newPad = getPadding(i);
        // A move can change the padding, so each stored target shifts by the difference; e.g.
        // offset 5 to 6 turns pads 2 into 1, adding -1.
        if ( oldPad != newPad ) {
            // add the difference to the offsets
            int offsetAdd = newPad-oldPad;
            default_offset += offsetAdd;
            for (int x=0; x<numPairs; x++) jumpTable[x][1] += offsetAdd;
        }
		super.setOffset(i);
	}
	public String toString() {
		String result = super.toString() + " pads=" + getPadding(offset) +" default="+default_offset + " num="+numPairs+" (";
        for (int i=0; i<numPairs; i++) {
            if ( i > 0 ) result += ",";
            result += ""+jumpTable[i][0]+"@"+jumpTable[i][1];
        }
        result += ")";
        return result;
	}
	public void write(DataOutputStream dout) throws IOException {
		super.write(dout);
        
        // padding
        int pad = getPadding(offset);
        for (int i=0; i<pad; i++) dout.writeByte(0);
        dout.writeInt(default_offset);
        dout.writeInt(numPairs);
        for (int i=0; i<numPairs; i++) {
            dout.writeInt(jumpTable[i][0]);
            dout.writeInt(jumpTable[i][1]);
        }
	}
}
