package cydarex.jrun;

import cydarex.jrun.servlet.JRunURLConnection;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of <code>jrun:</code> URLs, which name resources in the
 * global name space. The start class registers it by adding "cydarex" to
 * <code>java.protocol.handler.pkgs</code>.
 */
public class Handler extends URLStreamHandler
{
  protected URLConnection openConnection(URL url)
  {
    return new JRunURLConnection(url);
  }
}
