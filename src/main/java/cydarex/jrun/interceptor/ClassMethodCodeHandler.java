/*
 * One exception-table entry of a Code body: start, end and handler PCs plus a catch-type pool
 * index, four shorts making the 8 bytes getLength reports. Its PCs are moved by
 * ClassMethodCode.updateHandlerOffsets through the setters.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ClassMethodCodeHandler implements AttributeInterface {
	short start_pc, end_pc, handler_pc, catch_type_index;
	Vector constantPool;

	public ClassMethodCodeHandler(Vector constantPool) {
		this.constantPool = constantPool;
	}

	public void adjustForInsertion(int offset, int length) {
		// handled by ClassMethodCode
	}

	public short getEndPC() {
		return(end_pc);
	}
	
	public short getHandlerPC() {
		return(handler_pc);
	}

	public int getLength() {
		return(8);
	}

	public short getStartPC() {
		return(start_pc);
	}
	
	public void read(DataInputStream dis) throws IOException {
		start_pc = dis.readShort();
		end_pc = dis.readShort();
		handler_pc = dis.readShort();
		catch_type_index = dis.readShort();
	}
	
	/**
	 * Each setter keeps only the low 16 bits of the int, which writeShort emits unchanged.
	 */
	public void setEndPC(int endPC) {
		this.end_pc = (short)endPC;
	}
	
	public void setHandlerPC(int handlerPC) {
		this.handler_pc = (short)handlerPC;
	}
	
	public void setStartPC(int start_pc) {
		this.start_pc = (short)start_pc;
	}
	
	public String toString() {
		return(
			"start_pc=" + start_pc + " end_pc=" + end_pc
			+ " handler_pc=" + handler_pc + " catch_type_index=" + catch_type_index
		);
	}
	
	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(start_pc);
		dos.writeShort(end_pc);
		dos.writeShort(handler_pc);
		dos.writeShort(catch_type_index);
	}
}
