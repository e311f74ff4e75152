package cydarex.jrun.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream whose underlying stream can be exchanged, so that
 * one buffer serves connection after connection.
 *
 */
public class ReusableBufferedInputStream
  extends BufferedInputStream
{
  public ReusableBufferedInputStream(InputStream in)
  {
    super(in);
  }

  public synchronized void setInputStream(InputStream in)
  {
    this.in = in;
    resetBuffer();
  }

  /**
   * Drops what is buffered and the mark.
   */
  public synchronized void resetBuffer()
  {
    pos = 0;
    count = 0;
    markpos = -1;
    marklimit = 0;
  }
}
