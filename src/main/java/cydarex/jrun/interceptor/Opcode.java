/*
 * Holds one opcode table entry: numeric code, encoded byte length, mnemonic, and counts of stack
 * values popped and pushed. The three-argument constructor leaves pop and push at zero, and
 * toString omits them then.
 */
package cydarex.jrun.interceptor;

/**
 * Entry in the opcode table
 */
 
public class Opcode {
	int opcode;
	/**
	 * Length in bytes for this opcode.
	 */
	int length;
	String name;
	int pop;
	int push;
	
	public Opcode(int op, int len, String nm) {
		opcode = op;
		length = len;
		name = nm;
	}
	public Opcode(int op, int len, String nm, int pop, int push) {
        this(op, len, nm);
        this.pop = pop;
        this.push = push;
    }
	public int getLength() { return length; }
	public String getName() { return name; }
	public int getOpcode() { return opcode; }
	public int getPop() { return pop; }
	public int getPush() { return push; }
	public String toString() {
		String result = name + " (opcode="+opcode+" length="+length;
		if ( pop > 0 ) result += " pop=" + pop;
		if ( push > 0 ) result += " push=" + push;
		result += ")";
		return result;
	}
}
