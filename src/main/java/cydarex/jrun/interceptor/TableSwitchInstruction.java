/*
 * Models a tableswitch instruction: the opcode, zero to three alignment bytes, the default target,
 * the low and high bounds, and one jump target per value from low to high. Every target is
 * relative to the instruction's own offset. The padding depends on that offset, so it must be set
 * before read and write, which both derive the padding from it. Moving the instruction or
 * inserting code after it changes the byte layout, and setOffset and adjustForInsertion rewrite
 * the relative targets to match.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TableSwitchInstruction extends SingleByteInstruction {

    int default_offset;
    int low;
    int high;
    int jumpTable[];

    public TableSwitchInstruction(final Opcode op, final int offset) {
        super(op, offset);
    }

    /**
     * Grows any target that lies at or beyond the insertion point, as long as the insertion comes
     * after this instruction. Such a target is now further away from the opcode by insertedLength.
     */
    @Override
	public void adjustForInsertion(final int offset, final int insertedLength,
            final boolean shiftEverything) {

        // Only insertions after this instruction shift the relative targets
        if (offset > getOffset()) {
            if (offset <= getOffset() + default_offset) {
                default_offset += insertedLength;
            }
            for (int i = 0; i < jumpTable.length; i++) {
                if (offset <= getOffset() + jumpTable[i]) {
                    jumpTable[i] += insertedLength;
                }
            }
        }
    }

    /**
     * The bounds are inclusive, so low 3 and high 5 give 3 entries.
     */
    protected int getJumpTableSize() {
        return high - low + 1;
    }

    /**
     * Counts 1 opcode byte, the padding, 12 bytes for default, low and high, and 4 bytes per table
     * entry. For example, offset 5 with low 0 and high 2 gives 1+2+12+12 = 27.
     */
    @Override
	public int getLength() {
        return 1 + getPadding(offset) + 12 + (getJumpTableSize() * 4);
    }

    /**
     * The operands must start on a 4-byte boundary after the opcode byte. For example, offset 5
     * gives (5+1)%4 = 2, so the padding is 2 and the operands begin at 8; offset 3 gives a
     * remainder of 0 and no padding.
     */
    protected int getPadding(final int offset) {
        int padding = 0;
        final int mod = (offset + 1) % 4;
        if (mod > 0) {
            padding = 4 - mod;
        }
        return padding;
    }

    @Override
	public void read(final DataInputStream dis) throws IOException {
        // The padding bytes are skipped according to the current offset, so the offset must
        // already be correct when read is called.
        final int padding = getPadding(offset);
        for (int i = 0; i < padding; i++) {
            dis.readByte();
        }
        default_offset = dis.readInt();
        low = dis.readInt();
        high = dis.readInt();
        final int j = getJumpTableSize();
        jumpTable = new int[j];
        for (int i = 0; i < j; i++) {
            jumpTable[i] = dis.readInt();
        }
    }

    /**
     * Padding is computed from the old offset before the superclass stores the new one. When the
     * padding changes, every relative target moves by the difference. For example, going from
     * offset 5 (padding 2) to offset 6 (padding 1) gives a delta of -1.
     */
    @Override
	public void setOffset(final int offset) {
        final int oldpadding = getPadding(this.offset);
        final int newpadding = getPadding(offset);
        if (oldpadding != newpadding) {
            final int delta = newpadding - oldpadding;
            default_offset += delta;
            for (int i = 0; i < jumpTable.length; i++) {
                jumpTable[i] += delta;
            }
        }
        super.setOffset(offset);
    }

    @Override
	public String toString() {
        String s = super.toString();
        s += " pads=" + getPadding(offset) + " default=" + default_offset
                + " low=" + low + " high=" + high + " (";
        for (int i = 0; i < jumpTable.length; i++) {
            if (i > 0) {
                s += ",";
            }
            s += jumpTable[i];
        }
        s += ")";
        return s;
    }

    /**
     * The superclass writes the opcode byte, and zero bytes then fill the alignment gap computed
     * from the current offset, mirroring read.
     */
    @Override
	public void write(final DataOutputStream dos) throws IOException {
        super.write(dos);

        final int padding = getPadding(offset);
        for (int i = 0; i < padding; i++) {
            dos.writeByte((byte) 0);
        }
        dos.writeInt(default_offset);
        dos.writeInt(low);
        dos.writeInt(high);
        for (int i = 0; i < jumpTable.length; i++) {
            dos.writeInt(jumpTable[i]);
        }
    }
}
