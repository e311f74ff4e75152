package cydarex.jrun;

import cydarex.jrun.util.ReusableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * ServletIn - This is an extension of ServletInputStream to support buffering
 *
 * @see ServletConnection
 */
class ServletIn extends ServletInputStream 
{
  /** stream to be buffered */
  private ReusableBufferedInputStream in;
  /** ServletConnection object which uses this class */
  private ServletConnection conn;

  /**
   * Class constructor
   *
   * @see ServletConnection
   */
  ServletIn(InputStream in, ServletConnection conn) 
  {
    // setInputStream later swaps the source inside this same wrapper.
    this.in = new ReusableBufferedInputStream(in);
    this.conn = conn;
  }

  /**
   * Returns the number of bytes that can be read from this input stream 
   */
  public int available() throws IOException 
  {
    return in.available();
  }

  /**
   * Closes the input stream. 
   */
  public void close() throws IOException 
  {
    // Delegates to the connection, not to the buffered stream.
    conn.close();
  }

  /**
   * Marks the current position in this input stream.
   */
  public void mark(int max) 
  {
    in.mark(max);
  }

  /**
   * Indicates whether this input stream supports the mark() and reset() method. 
   */
  public boolean markSupported() 
  {
    return in.markSupported();
  }

  /**
   * Reads the next byte of data from the input stream. 
   */
  public int read() throws IOException 
  {
    int retVal = in.read();
    // -1 marks end of stream, so only bytes actually read are counted.
    if (retVal != -1)
      conn.metrics.updateMetric(conn.bytesIn, 1);
    return retVal;
  }

  /**
   * Reads up to len bytes of data from the input stream into an array 
   * of bytes.
   */
  public int read(byte[] buff, int off, int len) throws IOException 
  {
    int retVal = in.read(buff, off, len);
    // Counts retVal, not len, because a read may return fewer bytes than asked for.
    if (retVal != -1)
      conn.metrics.updateMetric(conn.bytesIn, retVal);
    return retVal;
  }

  /**
   * Repositions this stream to the position at the time the mark() 
   * was called on this input stream.
   */
  public void reset() throws IOException 
  {
    // Bytes read again after a reset are counted a second time in bytesIn.
    in.reset();
  }

  /** 
   * Sets the input stream to be buffered. 
   */
  void setInputStream(InputStream i) 
  {
    in.setInputStream(i);
  }

  /**
   * Skips bytes of input from this input stream. 
   */
  public long skip(long n) throws IOException 
  {
    // Skipped bytes are not added to bytesIn.
    return in.skip(n);
  }

}
