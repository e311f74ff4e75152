package cydarex.jrun.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// can operate in "flush mode", in which contents are written to the output
// stream when flushSize bytes have been written
/**
	An enhanced ByteArrayOutputStream that is convenient for the implementation of 
	ServletOutputStreams.  It keeps track of the count of bytes written, and also 
	allows the internal byte[] buffer (allocated at creation) to be filled or 
	"flushed" into the delegate output stream. In "flush mode", the buffer is 
	flushed once it has been filled.
*/
public class ServletBAOS extends ByteArrayOutputStream {
    public ServletBAOS(int bufferSize,
                       JRunResponse response) {
		super(bufferSize);
		this.response = response;
		this.flushSize = bufferSize;
    }

    public void close() throws IOException {
		// before the underlying connection is committed, set the content-length
		if (!response.isCommitted())
			response.setContentLength(count);

		OutputStream os = commit();
		if (os != this)
			os.close();
		out = null;
    }
    
	OutputStream commit() throws IOException {
		if (!response.isCommitted())
			out= response.commit();
		if (isFlushMode && out != null) {
			if (count > 0) {
				writeTo(out);
				reset();
			}
			return out;
		}
		else
			return this;
    }
    
	OutputStream commit(int newBytes) throws IOException {
		if (isFlushMode && count + newBytes > flushSize) {
			OutputStream os= commit();
			if (newBytes < flushSize)
				return this;
			else
				return os;
		}
		else
			return this;
    }
    
    public byte[] exchangeByteArray(byte[] newArray) {
		byte[] temp = buf;
		buf= newArray;
		return temp;
    }
    
    public byte[] getByteArray() {
		return buf;
    }
    
    int getFlushSize() {
		return flushSize;
    }

    int getRemaining() {
		if (count < flushSize)
			return flushSize - count;
		else
			return 0;
    }

    void setFlushMode(boolean f) {
		isFlushMode= f;
    }

    void setFlushSize(int size) {
		if (size < 0)
			throw new IllegalArgumentException();
		flushSize= size;
		isFlushMode= true;
    }

    void write(String string,
               int offset,
               int len) {
		int newCount= count + len + 2;
		if (newCount > buf.length) {
			byte[] newBuf= new byte[Math.max(buf.length << 1, newCount)];
			System.arraycopy(buf, 0, newBuf, 0, count);
			buf= newBuf;
		}
		string.getBytes(offset, offset + len, buf, count);
		count= newCount - 2;
    }

	
	public void write(char[] b, int off, int len) {
			int newcount = count + len + 2;
			if (newcount > buf.length) {
				byte[] newbuf = new byte[Math.max (buf.length << 1, newcount)];
				System.arraycopy (buf, 0, newbuf, 0, count);
				buf = newbuf;
			}
			for (int i = 0;  i < len;  ++i) {
				buf[count++] = (byte) (b[off++] & 0xff);
			}
		}

    private JRunResponse response;
    private boolean isFlushMode;
    private int flushSize; // must be non-negative
    // the delegate
    private OutputStream out;
}
