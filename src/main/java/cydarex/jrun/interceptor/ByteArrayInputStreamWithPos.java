package cydarex.jrun.interceptor;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream that tells how far it has been read.
 */
public class ByteArrayInputStreamWithPos extends ByteArrayInputStream {
	public ByteArrayInputStreamWithPos(byte[] buf) {
		super(buf);
	}

	public int getPos() {
		return pos;
	}
}
