package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The ClassMethodExceptions class represents the 'Exceptions'
 *	attribute for a class method.
 */
public class ClassMethodExceptions implements AttributeInterface {

	short			throws_count;
	short[]			throws_array;
	Vector			constantPool;

	/**
	 * Constructor.
	 *
	 * @param	constantPool	a reference to the class constant pool
	 */
	public ClassMethodExceptions(Vector constantPool) {
		this.constantPool = constantPool;
	}


	/**
	 * Exceptions entries are not adjusted for insertion.
	 */
	public void adjustForInsertion(int insertAt, int byCount) {
	}

	/**
	 * Get the length of the attribute.
	 *
	 * @return	the attribute length
	 */
	public int getLength() {
		// Two bytes for the count plus two per class index. Example: 3 exceptions give 2+3*2 = 8.
		return 2+(throws_count*2);
	}

	/**
	 * Read the exceptions attributes.
	 *
	 * @param	stream	the DataStream to read
	 */
	public void read(DataInputStream stream) throws java.io.IOException {
		throws_count = stream.readShort();
		// With a zero count throws_array stays null. write() never indexes it then, because its
		// loop runs zero times.
		if (throws_count > 0) {
			throws_array = new short[throws_count];
			for (int i = 0; i < throws_count; i++)
				throws_array[i] = stream.readShort();
		}
	}

	/**
	 * Write the exceptions attributes.
	 *
	 * @param	stream	the DataStream to write
	 */
	public void write(DataOutputStream stream) throws java.io.IOException {
		stream.writeShort(throws_count);
		for (int i = 0; i < throws_count; i++) {
			stream.writeShort(throws_array[i]);
		}
	}

}
