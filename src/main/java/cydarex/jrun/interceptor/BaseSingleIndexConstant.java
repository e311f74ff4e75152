/*
 * Constant-pool entry holding one 16-bit index, written after its tag byte.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BaseSingleIndexConstant extends BaseConstant {
	short index1;
	
	public short getIndex1() {
		return(index1);
	}
	
	/**
	 * Reads only the index, while write also emits the tag byte first, so the stream must already
	 * be past the tag.
	 */
	public void read(DataInputStream dis) throws IOException {
		index1 = dis.readShort();
	}
	
	public void setIndex1(short index1) {
		this.index1 = index1;
	}
	
	public String toString() {
		return(getClass().getName() + "[" + index1 + "]");
	}
	
	public void write(DataOutputStream dos) throws IOException {
		dos.writeByte(getTag());
		dos.writeShort(getIndex1());
	}
}
