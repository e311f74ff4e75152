package cydarex.jrun.servlet;

import javax.servlet.ServletInputStream;

/**
 * The body of a chained request: the bytes the previous servlet of the
 * chain wrote, read back from the array that its ServletBAOS filled.
 */
class ChainedInputStream extends ServletInputStream
{
  private byte[] buf = new byte[JRunResponse.defaultFlushSize];
  private int count;
  private int pos;

  byte[] getByteArray()
  {
    return buf;
  }

  /**
   * The first <var>length</var> bytes of <var>b</var> are the body, read
   * from the start.
   */
  void setByteArray(byte[] b, int length)
  {
    buf = b;
    count = length;
    pos = 0;
  }

  public int read()
  {
    return pos < count ? buf[pos++] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len)
  {
    if (pos >= count) return -1;
    if (len > count - pos) len = count - pos;
    System.arraycopy(buf, pos, b, off, len);
    pos += len;
    return len;
  }

  public int available()
  {
    return count - pos;
  }
}
