package cydarex.jrun;

import cydarex.jrun.util.ReusableBufferedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/** 
 * ServletOut - This class is an extension of ServletOutputStream 
 * to support buffering
 *
 * @see ServletConnection
 */
class ServletOut extends ServletOutputStream 
{
  /** EOL constant, used for writing headers */
  private static byte[] EOL = {(byte)'\r',(byte)'\n'};
  /** buffered stream */
  private ReusableBufferedOutputStream out;
  /** ServletConnection object which uses this class */
  private ServletConnection conn;

  /** 
   * Class constructor 
   *
   * @see ServletConnection
   */
  ServletOut(OutputStream out, ServletConnection conn) 
  {
    // Takes conn.numberFormat, which ServletConnection.setOutputStream creates before calling
    // this.
    this.out = new ReusableBufferedOutputStream(out, conn.numberFormat);
    this.conn = conn;
  }

  /** 
   * Closes this output stream. 
   */
  public void close() throws IOException 
  {
    // Delegates to the connection; this method itself neither flushes nor closes out.
    conn.close();
  }

  /** 
   * Flushes this output stream and forces any buffered output bytes 
   * to be written out. 
   */
  public void flush() throws IOException 
  {
    // Does not change the metrics; bytes are counted when written into the buffer.
    out.flush();
  }

  /** 
   * Prints a byte. 
   */
  public void print(byte b) throws IOException 
  {
    int len = out.print(b);
    // Counts the length returned by print, so the metric matches what the buffer reports.
    conn.metrics.updateMetric(conn.bytesOut, len);
  }

  /** 
   * Prints a signed 32-bit integer.
   */
  public void print(int i) throws IOException 
  {
    int len = out.print(i);
    conn.metrics.updateMetric(conn.bytesOut, len);
  }

  /** 
   * Prints a signed 64-bit integer. 
   */
  public void print(long l) throws IOException 
  {
    int len = out.print(l);
    conn.metrics.updateMetric(conn.bytesOut, len);
  }

  /** 
   * Prints a string.
   */
  public void print(String str) throws IOException 
  {
    out.print(str);
    // Counts str.length() characters, which equals the bytes written only when each character
    // becomes one byte.
    conn.metrics.updateMetric(conn.bytesOut, str.length());
  }

  /** 
   * Prints a signed 16-bit integer. 
   */
  public void print(short s) throws IOException 
  {
    int len = out.print(s);
    conn.metrics.updateMetric(conn.bytesOut, len);
  }

  /**
   * Prints an End Of Line character.
   */
  public void println() throws IOException 
  {
    // EOL is CR LF, so 2 is added to bytesOut.
    out.write(EOL);
    conn.metrics.updateMetric(conn.bytesOut, EOL.length);
  }

  /** 
   * Sets the output stream for the use by this response. 
   */
  public void setOutputStream(OutputStream out) 
  {
    this.out.setOutputStream(out);
  }

  /** 
   * Writes the specified byte to this output stream. 
   */
  public void write(int b) throws IOException 
  {
    out.write(b);
    conn.metrics.updateMetric(conn.bytesOut, 1);
  }

  /**
   * Writes len bytes from the specified byte array starting at offset 
   * off to this output stream.
   */
  public void write(byte[] b, int off, int len) throws IOException 
  {
    out.write(b, off, len);
    // The metric is updated only after write returns, so a write that throws is not counted.
    conn.metrics.updateMetric(conn.bytesOut, len);
  }

}
