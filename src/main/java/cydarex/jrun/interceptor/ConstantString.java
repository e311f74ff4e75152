package cydarex.jrun.interceptor;

/**
 * CONSTANT_String: the index of the string's Utf8 entry.
 */
public class ConstantString extends BaseSingleIndexConstant {
	public ConstantString() {
		tag = 8;		// CONSTANT_String
	}

	public ConstantString(short stringIndex) {
		this();
		index1 = stringIndex;
	}

	public short getStringIndex() {
		return index1;
	}
}
