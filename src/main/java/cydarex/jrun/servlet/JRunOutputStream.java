package cydarex.jrun.servlet;

import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * A servlet output stream class. Adds output buffering capabilities 
 * to ServletOutputStream.
 *
 * Most writes do not lock the ServletBAOS here.  The ServletBAOS should
 * be locked externally in a sequence of writes that should be atomic.
 */
public class JRunOutputStream extends ServletOutputStream
{
    // true when closed        
    //
    boolean closed;
        
    // the stream we're serializing through
    //
    ServletBAOS bufStream;
    
    private final String NULL_STRING = "null";
    
    /**
     * A newline in byte-string format.
     */
    private static final byte[] NEWLINE = { (byte)'\r', (byte)'\n'};

    /**
     * Constructor.
     *
     * @param bufStream The ServletBAOS we're using.
     */
    public JRunOutputStream(ServletBAOS bufStream)
    {
        this.bufStream = bufStream;
        closed = false;
    }
    
    /**
     * Always throws, so callers can treat a call here as leaving the method; the write methods
     * rely on this to skip the write.
     */
    void alreadyClosed() throws IOException
    {
        throw new IOException(RB.getString(this,
                                           "JRunOutputStream.ResponseClosed"));
    }

    /**
     * Closes the underlying ServletBAOS, once.
     */
    public void close() throws IOException
    {
        // A second close is a no-op rather than an error. If bufStream.close() throws, closed
        // stays false and a later close tries again.
        if (!closed)
        {
            bufStream.close();
            closed = true;
        }
    }

    /**
     * Commits the buffer and flushes the stream.
     * 
     * @exception IOException If an I/O error occurs.
     */
    public void flush() throws IOException
    {
        if (closed)
            alreadyClosed();

        // Flushing after a close throws instead of being ignored; only close() tolerates repeats.
        bufStream.commit().flush();
    }

    public void print(String s) throws IOException
    {
        if (closed)
            alreadyClosed();

        // don't allow a null string through, get the
        // string "null" instead of a NullPointerException.
        //
        if (s == null)
            s = NULL_STRING;
        // Not locked, unlike println, so text from another thread may interleave unless the caller
        // holds the bufStream lock.
        bufStream.write(s, 0, s.length());
        bufStream.commit(0);
    }

    public void println() throws IOException
    {
        println("");
    }

    public void println(byte b) throws IOException
    {
        println(String.valueOf(b));
    }

    public void println(char c) throws IOException
    {
        println(String.valueOf(c));
    }
    
    public void println(double d) throws IOException
    {
        println(String.valueOf(d));
    }
    
    public void println(float f) throws IOException
    {
        println(String.valueOf(f));
    }
    
    public void println(int i) throws IOException
    {
        println(String.valueOf(i));
    }

    public void println(long l) throws IOException
    {
        println(String.valueOf(l));
    }

    public void println(String s) throws IOException
    {
        if (closed)
            alreadyClosed();

        // don't allow a null string through, get the
        // string "null" instead of NullPointerException
        //
        if (s == null)
            s = NULL_STRING;
        // Holds the bufStream lock so the text and its CRLF stay together against other writers
        // that lock the same object.
        synchronized (bufStream)
        {
            bufStream.write(s, 0, s.length());
            // The count passed to commit matches the bytes written right after it: 2 for NEWLINE,
            // 1 in write(int), length in write(byte[],int,int).
            bufStream.commit(2).write(NEWLINE);
        }
    }

    public void println(short s) throws IOException
    {
        println(String.valueOf(s));
    }

    /**
     * Only reopens the stream; it leaves bufStream and its contents untouched.
     */
    public void reset()
    {
        closed = false;
    }

    /**
     * Writes a single byte to the output stream buffer.
     *
     * @param b The byte to write.
     * @exception IOException If an I/O error occurs.
     * @see cydarex.jrun.servlet.ServletBAOS#commit(int)
     */
    public void write(int b) throws IOException
    {
        if (closed)
            alreadyClosed();

        bufStream.commit(1).write(b);
    }

    /**
     * Writes the bytes in the byte[] <code>buf</code> from offset
     * <code>offset</code> for <code>length</code> bytes to the output
     * stream buffer.
     *
     * @param buf      The data to write.
     * @param offset   Starting position in the buffer of the data to write.
     * @param length   Length of the data to write.
     * @exception IOException If an I/O error occurs.
     * @see cydarex.jrun.servlet.ServletBAOS#commit(int)
     */
    public void write(byte[] buf, int offset, int length) throws IOException
    {
        if (closed)
            alreadyClosed();

        bufStream.commit(length).write(buf, offset, length);
    }
}
