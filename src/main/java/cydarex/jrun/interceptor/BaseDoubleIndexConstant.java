/*
 * Constant-pool entry with two 16-bit indexes; read and write extend the single-index form with
 * one more short after the first index.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BaseDoubleIndexConstant extends BaseSingleIndexConstant {
	short index2;
	
	public short getIndex2() {
		return(index2);
	}
	
	public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		index2 = dis.readShort();
	}
	
	public void setIndex2(short index2) {
		this.index2 = index2;
	}
	
	public String toString() {
		return(getClass().getName() + "[" + index1 + ":" + index2 + "]");
	}
	
	/**
	 * Output is the tag byte, index1, then index2: five bytes in all.
	 */
	public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeShort(getIndex2());
	}
}
