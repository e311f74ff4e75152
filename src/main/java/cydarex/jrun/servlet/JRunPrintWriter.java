package cydarex.jrun.servlet;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A servlet writer class. Adds output buffering capabilities 
 * to the PrintWriter.
 */
public class JRunPrintWriter extends PrintWriter
{
    /**
     * Line-ending text.
     */
    public static final char[] NEWLINE = new char[] { '\r', '\n' };
    
    /**
     * The PrintWriter or subclass to write to.
     */
    protected Writer outWriter;
    
    /**
     * The stream we're buffering through.
     */
    protected ServletBAOS bufStream;

    /**
     * True after close() is called.
     */
    protected boolean closed;

    /**
     * True if there's been an io error here.
     */
    protected boolean trouble;

    /**
     * Constructs a servlet PrintWriter to wrap the Writer 
     * <code>out</code>, putting un-flushed data into the ServletBAOS
     * object <code>buffer</code>.
     *
     * @param out    The writer that a <code>PrintWriter</code> normally wraps.
     * @param buffer The ServletBAOS used for output buffering.
     */
    public JRunPrintWriter(Writer out, ServletBAOS buffer)
    {
        // Autoflush is off; every write path below flushes outWriter itself.
        super(out, false);

        // force the superclass to lock on the ServletBAOS,
        // since that's what external apps will be locking on
        // in order to effect atomic writes.
        //
        lock = buffer;
        
        outWriter = out;
        bufStream = buffer;
        
        // Clears closed and trouble, so a reused writer starts open.
        reset();
    }
    
    void alreadyClosed() throws IOException
    {
        throw new IOException(RB.getString(this,
                                           "JRunOutputStream.ResponseClosed"));
    }

    /**
     * Clears all buffered text, without writing to the stream.
     */
    public void clear()
    {
        // force any buffered outWriter text to
        // be written to bufStream, then clear
        // it.
        //
        try
        {
            // Pushes text still held in outWriter into bufStream first, so the reset discards it
            // too. Otherwise it would reappear after the clear.
            outWriter.flush();
        }
        catch (IOException ignore) {}
        bufStream.reset();
    }

    /**
     * Calls <code>closeEx()</code>, setting the error flag if it throws.
     * 
     * @see java.io.PrintWriter#close()
     */
    public void close()
    {
        try
        {
            closeEx();
        }
        catch (IOException e)
        {
            // As with PrintWriter, failures here surface only through checkError().
            setError();
        }
    }
    
    /**
     * Internal close call that throws the <code>IOException</code>. Flushes the
     * writer, and then closes the buffer stream.
     * 
     * @exception IOException If outWriter or bufStream throw one.
     * @see java.io.PrintWriter#close()
     */
    public void closeEx() throws IOException
    {
        // closed is set only after both steps succeed, so a failed flush or close leaves the
        // writer open and a later close retries.
        if (closed)
            return;

        // force all text to be flushed
        // and then commit it.
        //
        outWriter.flush();
        bufStream.close();
        
        closed = true;
    }

    /**
     * Allows the user to change the delegate object that this <code>PrintWriter</code>
     * writes most output to.
     * <p>
     * <b>Concurrent Access</b>: This method is <b>NOT</b> threadsafe; the caller
     * must not call it at the same time as <code>write()</code> or
     * <code>flush()</code>.
     * </p>
     * @param newWriter The writer to set.
     * @return The writer that this <code>PrintWriter</code> object had been
     * writing output to until this point.
     */
    Writer exchangeWriter(Writer newWriter)
    {
        // Returns the previous writer so the caller can swap it back later.
        Writer result = outWriter;
        outWriter = newWriter;
        return result;
    }

    /**
     * Calls <code>flushEx()</code>, setting the error flag if it throws.
     *  
     * @see java.io.PrintWriter#flush()
     */
    public void flush()
    {
        try
        {
            flushEx();
        }
        catch (IOException e)
        {
            setError();
        }
    }

    /**
     * Flushes the writer and its output stream.
     * 
     * @exception IOException If outWriter or bufStream throw one.
     */
    public void flushEx() throws IOException
    {
        if (closed)
            alreadyClosed();
        
        outWriter.flush();
        bufStream.commit().flush();
    }

    /**
     * Gets the total space remaining in the servletBAOS's buffer.
     *
     * @return the remaining space reported by the servletBAOS.
     */
    public int getRemaining()
    {
        try
        {
            // Flushes outWriter first so the count reflects text it still holds, not just what
            // already reached bufStream.
            outWriter.flush();
        }
        catch (IOException ignore) {}
        return bufStream.getRemaining();
    }

    public void print(char c)
    {
        write(c);
    }
    
    public void println()
    {
        // Always CRLF, whatever the platform line separator is.
        write(NEWLINE);
    }

    public void println(byte b)
    {
        synchronized(lock)
        {
            write(String.valueOf(b));
            write(NEWLINE);
        }
    }
    
    public void println(char c)
    {
        synchronized(lock)
        {
            write(c);
            write(NEWLINE);
        }
    }
    
    public void println(double d)
    {
        synchronized(lock)
        {
            write(String.valueOf(d));
            write(NEWLINE);
        }
    }
    
    public void println(float f)
    {
        synchronized(lock){
            write(String.valueOf(f));
            write(NEWLINE);
        }
    }
    
    public void println(int i)
    {
        synchronized(lock)
        {
            write(String.valueOf(i));
            write(NEWLINE);
        }
    }
    
    public void println(long l)
    {
        synchronized(lock)
        {
            write(String.valueOf(l));
            write(NEWLINE);
        }
    }
    
    public void println(Object obj)
    {
        synchronized(lock)
        {
            write(String.valueOf(obj));
            write(NEWLINE);
        }
    }

    public void println(String s)
    {
        synchronized(lock)
        {
            // Goes through print so a null String is written as "null", as PrintWriter.print does.
            print(s);
            write(NEWLINE);
        }
    }
    
    public void println(short s)
    {
        synchronized(lock)
        {
            write(String.valueOf(s));
            write(NEWLINE);
        }
    }

    public void println(boolean b)
    { 
        synchronized(lock)
        {
            write(String.valueOf(b));
            write(NEWLINE);
        }
    }

    public void println(char[] chars)
    {
        synchronized(lock)
        {
            write(chars);
            write(NEWLINE);
        }
    }

    /**
     * Reset the internal status fields of this <code>PrintWriter</code>.
     */
    void reset()
    {
        closed = false;
        trouble = false;
    }

    /**
     * Calls <code>writeEx()</code>, but if an <code>IOException</code> is thrown
     * internally, this method sets the error flag instead of passing it on.
     * 
     * @see java.io.PrintWriter#write(int)
     */
    public void write(int c)
    {
        try
        {
            writeEx(c);
        }
        catch (IOException e)
        {
            setError();
        }
    }
    
    public void write(String s, int off, int len)
    {
        try
        {
            writeEx(s, off, len);
        }
        catch (IOException e)
        {
            setError();
        }
    }
    
    public void write(char[] cbuf, int off, int len)
    {
        try
        {
            writeEx(cbuf, off, len);
        }
        catch (IOException e)
        {
            setError();
        }
    }

    void writeBufferEx() throws IOException
    {
        if (closed)
            alreadyClosed();

        outWriter.flush();
        bufStream.commit(0);
    }

    /**
     * Writes a single character to the output stream buffer.
     * 
     * @param c Character to write
     * @exception IOException If an I/O error occurs
     */
    public void writeEx(int c) throws IOException
    {
        if (closed)
            alreadyClosed();

        // Each write flushes outWriter at once, so bufStream never lags outWriter once a write
        // returns.
        outWriter.write(c);
        outWriter.flush();
        bufStream.commit(0);
    }

    /**
     * Writes the string <code>s</code> to the cydarex buffer. 
     * 
     * @param s String to write
     * @param off Offset from which to start writing characters
     * @param len Number of characters to write
     * 
     * @exception IOException If an I/O error occurs
     */
    public void writeEx(String s, int off, int len) throws IOException
    {
        if (closed)
            alreadyClosed();
        
        outWriter.write(s, off, len);
        outWriter.flush();
        bufStream.commit(0);
    }

    /**
     * Writes a portion of an array of characters to the cydarex 
     * buffer.
     *
     * @param cbuf Array of characters to write
     * @param off Offset from which to start writing characters
     * @param len Number of characters to write
     * 
     * @exception IOException If an I/O error occurs
     */
    public void writeEx(char[] cbuf, int off, int len) throws IOException
    {
        if (closed)
            alreadyClosed();
        
        outWriter.write(cbuf, off, len);
        outWriter.flush();
        bufStream.commit(0);
    }
}
