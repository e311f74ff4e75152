/*
 * Contract for class-file parts that read and write their own bytes, report their byte length and
 * shift offsets after code insertion.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface AttributeInterface {
	void adjustForInsertion(int offset, int length);
    public int getLength();
	public void read(DataInputStream dis) throws IOException;
	public void write(DataOutputStream dos) throws IOException;
}
