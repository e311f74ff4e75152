package cydarex.jrun.interceptor;

/**
 * CONSTANT_InterfaceMethodref: laid out as a Methodref.
 */
public class ConstantInterfaceMethodref extends ConstantMethodref {
	public ConstantInterfaceMethodref() {
		tag = 11;		// CONSTANT_InterfaceMethodref
	}
}
