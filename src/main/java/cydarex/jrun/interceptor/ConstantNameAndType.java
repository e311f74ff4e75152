package cydarex.jrun.interceptor;

/**
 * CONSTANT_NameAndType: the name index and the type (descriptor) index.
 */
public class ConstantNameAndType extends BaseDoubleIndexConstant {
	public ConstantNameAndType() {
		tag = 12;		// CONSTANT_NameAndType
	}

	public ConstantNameAndType(short nameIndex, short typeIndex) {
		this();
		index1 = nameIndex;
		index2 = typeIndex;
	}

	public short getNameIndex() {
		return index1;
	}

	public short getTypeIndex() {
		return index2;
	}
}
