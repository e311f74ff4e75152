package cydarex.jrun.servlet;

import cydarex.jrun.Logger;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.RB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The body is served from a byte array set through setByteArray. Headers can be swapped with
 * another request.
 */
class ChainedRequest extends JRunRequest
{
  NoCaseContainer headers;
  ChainedInputStream cin;

  ChainedRequest(HttpServletRequest r, Logger l)
  {
    super(r, l);
    headers = new NoCaseContainer();
    cin = new ChainedInputStream();
  }

  /**
  * get the bytes of the request body
  */
  public byte[] getByteArray()
  {
    return cin.getByteArray();
  }

  /**
  * Returns an input stream to read the body of the request.
  * @return an input stream to read the body of the request
  * @exception IOException If an error occurred while getting the input stream.
  */
  public ServletInputStream getInputStream() throws IOException
  {
    // Every call returns the same stream instance, and a reader cannot follow it.
    super.calledGetInputStream = true;
    return cin;
  }

  /**
  * Returns a buffered reader object to read body of the request as
  * text. Use the encoding specified in the mime type for this
  * request. If there is no mime type, use "ISO-8859-1" encoding.
  * Cannot be called after <code>getInputStream()</code>.
  * @return a <code>BufferedReader</code> object
  * @exception IOException If an error occured while getting the reader.
  */
  public BufferedReader getReader()
	throws IOException
  {
    // The flag is kept by JRunRequest, and a reader cannot follow a stream.
    if (super.calledGetInputStream)
      throw new IllegalStateException(RB.getString(this, "JRunRequest.AlreadyGotInputStream"));

    // The reader is created once and reused, so data it has already buffered is not lost.
    if (super.inReader == null)
    {
      String encoding = getCharacterEncoding();
      if (encoding == null)
        encoding = DEFAULT_CHARACTER_ENCODING;

      // An unsupported encoding name makes InputStreamReader throw UnsupportedEncodingException,
      // an IOException.
      super.inReader = new BufferedReader(new InputStreamReader(cin, encoding));
    }

    return super.inReader;
  }

  //  HTTP/JRun service specific methods.

  /**
  * swap headers from another request object
  */
  NoCaseContainer swapHeaders(NoCaseContainer theirheaders)
  {
    // Returns the previous container so the caller can restore it or hand it to the other request.
    NoCaseContainer theoldheaders = this.headers;
    this.headers = theirheaders;
    return theoldheaders;
  }

  /**
  * set a array of bytes for the body of the request
  */
  public void setByteArray(byte[] b, int length)
  {
    // The first length bytes of b form the body.
    cin.setByteArray(b, length);
  }
}
