package cydarex.jrun.jrpp;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/***********************************************************************
 * JrppOutputStream writes the body of the servlet response back to
 * the client.  Other aspects like status and headers are written to
 * the ProxyEndpoint output stream.
 ***********************************************************************/
class JrppOutputStream extends ServletOutputStream
    implements JRunProxyProtocol {
  private ProxyEndpoint out;

  JrppOutputStream (ProxyEndpoint endpoint) {
    out = endpoint;
  }

  /**
   * Method close.
   * @throws IOException
   */
  public void close ()
      throws IOException {
    out.close();
  }

  /**
   * Method flush.
   * @throws IOException
   */
  public void flush ()
      throws IOException {
    out.writeInt(8);  // body data
    out.writeInt(0);  // length
    out.connOut.flush();
  }

  /**
   * Method write.
   */
  public void write(int c)
      throws IOException {
    out.writeInt(8);  // body data
    out.writeInt(1);  // length
    out.connOut.write(c);
  }

  /**
   * Method write.
   */
  public void write(byte[] buf, int off, int len)
      throws IOException {
    if (len > 0) {
      out.writeInt(8);  // body data
      out.writeInt(len);  // length
      out.connOut.write(buf, off, len);
    }
  }
}
