/*
 * Builds one Opcode per instruction, once at class load, from two parallel arrays indexed by
 * opcode value: the names and the operand byte counts. The static block pairs NAMES[i] with
 * OPERANDS[i], so both arrays must keep the same length and order. getOpcode then answers with a
 * bounds-checked read of the built array.
 */
package cydarex.jrun.interceptor;

/**
 * The JVM's instruction set, opcodes 0 to 201 (jsr_w). An Opcode's length is
 * the number of its operand bytes as IndexInstruction reads them; the
 * switches, whose operands vary, have 0.
 */
public class OpcodeTable {
	/**
	 * The index is the opcode value: nop is 0, bipush is 16 and goto_w is 200.
	 */
	private static final String[] NAMES = {
		"nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
		"iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
		"dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload",
		"fload", "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
		"lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
		"dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
		"faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore", "fstore",
		"dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0", "lstore_1",
		"lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0",
		"dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2", "astore_3",
		"iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore",
		"pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap", "iadd",
		"ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul", "dmul",
		"idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg",
		"dneg", "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior", "lor",
		"ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i",
		"d2l", "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl", "dcmpg", "ifeq",
		"ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne", "if_icmplt", "if_icmpge",
		"if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto", "jsr", "ret", "tableswitch",
		"lookupswitch", "ireturn", "lreturn", "freturn", "dreturn", "areturn", "return", "getstatic",
		"putstatic", "getfield", "putfield", "invokevirtual", "invokespecial", "invokestatic",
		"invokeinterface", "invokedynamic", "new", "newarray", "anewarray", "arraylength", "athrow", "checkcast",
		"instanceof", "monitorenter", "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull",
		"goto_w", "jsr_w"
	};

	/**
	 * OPERANDS[i] counts the operand bytes of NAMES[i]: bipush (16) has 1 and sipush (17) has 2.
	 */
	private static final int[] OPERANDS = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 4,
		4, 2, 1, 2, 0, 0, 2, 2, 0, 0, 0, 3, 2, 2, 4, 4
	};

	private static final Opcode[] opcodes = new Opcode[NAMES.length];

	static {
		for (int i = 0; i < NAMES.length; i++) {
			// A slot whose name is empty is left null, and getOpcode returns that null just as for
			// an unknown value.
			if (NAMES[i].length() > 0)
				opcodes[i] = new Opcode(i, OPERANDS[i], NAMES[i]);
		}
	}

	/**
	 * Returns the opcode of the given value, or null for one the table
	 * does not know.
	 */
	public static Opcode getOpcode(int value) {
		// Negative values and values past the table give null. A byte read as signed must first be
		// masked with 0xff, or goto_w (200) arrives as -56 and is not found.
		return (value >= 0 && value < opcodes.length) ? opcodes[value] : null;
	}
}
