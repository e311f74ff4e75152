package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**	<p>
 *	Represents the LineNumberTable attribute of a method's code.
 *	<p>
 *
 */
public class ClassMethodCodeLineNumberTable implements AttributeInterface {

	/**
	 * lines_count must match lines.size(), because getLength() and write() use the count. add()
	 * keeps the two in step, so any other change to lines must update the count too.
	 */
	short			lines_count;
	Vector			lines = new Vector();
	Vector			constantPool;


	/** 
	 *  Constructor.
	 *  
	 *  @param	constantPool	a reference to the class constant pool
	 */
	public ClassMethodCodeLineNumberTable(Vector constantPool) {
		this.constantPool = constantPool;
	}

	/**
	 * Add a line number.
	 *
	 * @param	start_pc	The line 'start' pc
	 * @param	line_number	The line 'number'
	 */
	public void add(int start_pc, int line_number) {
		ClassMethodCodeLine		lineObject = new ClassMethodCodeLine(start_pc, line_number);
		lines.addElement(lineObject);
		lines_count++;
	}

	/**
	 * Adjust line number refrences for insertion of 'amount' bytes of code.
	 *
	 * @param insertAt		The offset where code is inserted.
	 * @param byCount		The amount of code inserted.
	 */
	public void adjustForInsertion(int insertAt, int byCount) {
		for (int i = 0; i < lines.size(); i++) {
			((ClassMethodCodeLine)lines.elementAt(i)).adjustForInsertion(insertAt, byCount);
		}
	}

	/**
	 * Get length of attribute.
	 *
	 * @return	attribute length
	 */
	public int getLength() {
		// 2 bytes for the count plus 4 bytes for each line
		return (lines_count * 4) + 2;
	}


	/**
	 * Given an instruction offset, return the associated
	 * line number value.
	 *
	 * @param	offset	a given offset of an instruction
	 * @return	the line number associated with the given offset
	 */
	public int getLineForOffset(int offset) {
		// Returns 0 when the table is empty or the offset comes before the first entry.
		int		line = 0;
		for (int i = 0; i < lines.size(); i++) {
			ClassMethodCodeLine		thisLine = (ClassMethodCodeLine)lines.elementAt(i);
			// Assumes entries are sorted by start_pc. The last entry starting at or before the
			// offset wins. Example: entries (pc 0, line 10) and (pc 5, line 12) with offset 7 give
			// 12.
			if (thisLine.getStartPC() > offset)
				break;
			line = thisLine.getLineNumber();
		}
		return line;
	}

	/**
	 * Given a line number, return the offset at which
	 * that line begins.
	 * 
	 * NOTE: this is not completely accurate since the table
	 * does not enumerate every line.
	 * 
	 * @param	line	a given line number in this file
	 * @return	the offset at which this line begins
	 */
	public int getOffsetForLine(int line) {
		// Returns 0 when no entry has the line. If several entries share the line, the start_pc of
		// the last one is used.
		int		offset = 0;
		for (int i = 0; i < lines.size(); i++) {
			ClassMethodCodeLine		thisLine = (ClassMethodCodeLine)lines.elementAt(i);
			if  (thisLine.getLineNumber() == line)
				offset = thisLine.getStartPC();
		}
		return offset;
	}

	/**
	 * Read the line number table.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws java.io.IOException {
		// The count is read signed, so a value above 32767 becomes negative and no entries are
		// read.
		lines_count = stream.readShort();
		for (int i = 0; i < lines_count; i++) {
			ClassMethodCodeLine		line = new ClassMethodCodeLine(constantPool);
			line.read(stream);
			lines.addElement(line);
		}
	}

	/**
	 *	Get a string representation of this object.
	 *
	 *	@return		a String representation
	 */
	public String toString() {
		StringBuffer	buf = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0)
				buf.append(",");
			buf.append(lines.elementAt(i).toString());
		}
		return buf.toString();
	}

	/**
	 * Write the line number table.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws java.io.IOException {
		stream.writeShort(lines_count);
		for (int i = 0; i < lines_count; i++) {
			ClassMethodCodeLine		line = (ClassMethodCodeLine)lines.elementAt(i);
			line.write(stream);
		}
	}

}
