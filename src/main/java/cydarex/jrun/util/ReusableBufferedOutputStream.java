package cydarex.jrun.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream whose underlying stream can be exchanged, so that
 * one buffer serves connection after connection. Text is written one byte a
 * character.
 *
 */
public class ReusableBufferedOutputStream
  extends OutputStream
{
  private OutputStream out;
  private byte[] buf;
  private int count;
  private SimpleNumberFormat numberFormat;

  public ReusableBufferedOutputStream(OutputStream out, int size)
  {
    this.out = out;
    this.buf = new byte[size];
  }

  public ReusableBufferedOutputStream(OutputStream out, SimpleNumberFormat numberFormat)
  {
    this(out, 8192);
    this.numberFormat = numberFormat;
  }

  public void setOutputStream(OutputStream out)
  {
    this.out = out;
    count = 0;
  }

  public void write(int b) throws IOException
  {
    if (count >= buf.length) flushBuffer();
    buf[count++] = (byte)b;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (len >= buf.length) {
      flushBuffer();
      out.write(b, off, len);
      return;
    }
    if (len > buf.length - count) flushBuffer();
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  /**
   * Writes the string one byte a character and returns the count written.
   */
  public int print(String s) throws IOException
  {
    int len = s.length();
    for (int i = 0; i < len; i++) write(s.charAt(i));
    return len;
  }

  public int print(long value) throws IOException
  {
    return print(numberFormat == null ? Long.toString(value) : numberFormat.format(value));
  }

  private void flushBuffer() throws IOException
  {
    if (count > 0) {
      out.write(buf, 0, count);
      count = 0;
    }
  }

  public void flush() throws IOException
  {
    flushBuffer();
    out.flush();
  }

  public void close() throws IOException
  {
    flush();
    out.close();
  }
}
