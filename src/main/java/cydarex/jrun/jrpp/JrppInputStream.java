package cydarex.jrun.jrpp;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;

/******************************************************************************
 * An out-of-band method for allowing the servlet to read the body of the
 * client request.
 *****************************************************************************/
class JrppInputStream extends InputStream implements JRunProxyProtocol {

  ProxyEndpoint ep;

  /**
   * Buffer used by the single byte read().
   */
  byte[] oneByte;

  /**
   * Content length of the post data. A content length of zero indicates absence
   * of post data.
   */
  int contentLength;

  /**
   * Amount of post data not yet read.
   */
  int remaining;

  
  JrppInputStream (ProxyEndpoint proxyEndpt) {
    ep = proxyEndpt;
    oneByte = new byte[1];
  }

  /**
   * Method read.
   * @return int
   */
  public int read () throws IOException {
    if (read(oneByte, 0, 1) == -1) {
      return -1;
    }
    else {
      return oneByte[0] & 0xFF;
    }
  }

  /**
   * Method read
   * @return int
   */
  public int read (byte buf[], int off, int len) throws IOException {
    if (contentLength > 0) {
      if (remaining <= 0) {
        return -1;
      }
      else if (len > remaining) {
        /* don't ask for more than is left of the post data */
        len = remaining;
      }
    }

    // notify proxy that servlet wants input (and how much)
    ep.writeInt(15);
    ep.writeInt(len);
    ep.connOut.flush();
    int bytesRead = 0;


    for (;;) {
      int cmd = ep.readInt();

      // 16 is a final data block, 36 announces that more data follows
      if (cmd != 16 && cmd != 36) {
        throw new IOException(RB.getString(this, "JrppRequest.UnexpectedCommand", String.valueOf(cmd)));
      }
      int dataLen = ep.readInt();
      if (dataLen > len) {
        throw new IOException(RB.getString(this, "JrppRequest.TooMuchData", String.valueOf(dataLen), String.valueOf(len)));
      }
      else if (dataLen > 0) {
        ep.readFully(buf, off, dataLen);
        off += dataLen;
        len -= dataLen;
        bytesRead += dataLen;
        remaining -= dataLen;

        if (cmd == 16 || len <= 0) {
          return ((bytesRead > 0) ? bytesRead : -1);
        }
      }
      else {
        return ((bytesRead > 0) ? bytesRead : -1);
      }
    }
  }

  /**
   * Sets the content length of the request body and resets the amount left.
   *
   * @param contentLength
   */
  public void setContentLength (int contentLength) {
    this.contentLength = contentLength;
    remaining = contentLength;
  }
}
