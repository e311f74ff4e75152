package cydarex.jrun.interceptor;

/**
 * CONSTANT_Methodref: the class index and the name-and-type index.
 */
public class ConstantMethodref extends BaseDoubleIndexConstant {
	public ConstantMethodref() {
		tag = 10;		// CONSTANT_Methodref
	}

	public ConstantMethodref(short classIndex, short nameAndTypeIndex) {
		this();
		index1 = classIndex;
		index2 = nameAndTypeIndex;
	}

	public short getClassIndex() {
		return index1;
	}

	public short getNameAndTypeIndex() {
		return index2;
	}
}
