package cydarex.jrun.interceptor;

/**
 * CONSTANT_Class: the index of the class name.
 */
public class ConstantClass extends BaseSingleIndexConstant {
	public ConstantClass() {
		tag = 7;		// CONSTANT_Class
	}

	public ConstantClass(short nameIndex) {
		this();
		index1 = nameIndex;
	}

	public short getNameIndex() {
		return index1;
	}
}
