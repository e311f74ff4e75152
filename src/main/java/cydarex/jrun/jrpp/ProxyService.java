package cydarex.jrun.jrpp;

import cydarex.jrun.NetworkService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

/*
 * The ProxyService is a socket server that opens a port to which the proxy
 * plugin connects.
 */
public class ProxyService extends NetworkService {

  /**
   * Accepts a proxy connection and creates an endpoint for it.
   */
  public Runnable createRunnable ()
      throws java.lang.InterruptedException
  {
    try {
      //
      // create a new endpoint
      //
      Socket s = accept();
      s.setTcpNoDelay(true);
      return new ProxyEndpoint(this, s, getTimeout());
    }
    catch (InterruptedIOException ex) {
      // translate to interrupted exception
      throw new InterruptedException();
    }
    catch (IOException ex) {
      if (getLogger().isErrorEnabled()) {
        getLogger().logError(ex.getMessage(), ex);
      }
    }

    return null;
  }

  /**
   * Closes the endpoint, first sending a close command to the proxy
   * when code is 1.
   *
   * @param runnbl
   * @param code
   */
  public void destroyRunnable (Runnable runnbl, int code) {
    if (code == BUSY) {
      ((ProxyEndpoint)runnbl).destroy(true);
    }
    else {
      ((ProxyEndpoint)runnbl).destroy(false);
    }
  }

  /**
   * Returns a string describing the proxy service.
   */
  public String getServletInfo() {
    return "JRunProxyService/3.0";
  }

  /**
   * @param runnbl
   * @return Runnable
   * @throws InterruptedException
   */
  public Runnable swapRunnable (Runnable runnbl)
      throws InterruptedException
  {
    ProxyEndpoint ep = (ProxyEndpoint)runnbl;

    if (ep.getSocket() != null) {
      // read and parse the request headers from the client
      try {
        ep.readRequest();
        return ep;
      }
      catch (InterruptedIOException ex) {
        throw new InterruptedException();
      }
      catch (EOFException ex) {
        if (getLogger().isDebugEnabled()) {
          getLogger().logDebug(ex.getMessage(), ex);
        }
        ep.destroy(false);
      }
      catch (IOException ex) {
        getLogger().logError(ex.getMessage(), ex);
        ep.destroy(false);
      }
    }

    return null;
  }
}
