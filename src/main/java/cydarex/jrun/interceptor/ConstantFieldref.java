package cydarex.jrun.interceptor;

/**
 * CONSTANT_Fieldref: the class index and the name-and-type index.
 */
public class ConstantFieldref extends BaseDoubleIndexConstant {
	public ConstantFieldref() {
		tag = 9;		// CONSTANT_Fieldref
	}
}
