package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a class file's constant pool. read takes the bytes after the
 * tag; write writes the tag and those bytes.
 */
public interface ConstantInterface {
	public byte getTag();
	public void read(DataInputStream dis) throws IOException;
	public void write(DataOutputStream dos) throws IOException;
}
