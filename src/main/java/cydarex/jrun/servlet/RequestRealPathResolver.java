package cydarex.jrun.servlet;

import javax.servlet.ServletRequest;

/**
 * Resolves real paths through the request that the current worker thread
 * runs, so the web server that sent it answers; null outside a request.
 */
public class RequestRealPathResolver implements RealPathResolver
{
  private JRunSE jrun;

  public RequestRealPathResolver(JRunSE jrun)
  {
    this.jrun = jrun;
  }

  public String getRealPath(String path)
  {
    ServletRequest request = jrun.getRequestFromThread();
    return request == null ? null : request.getRealPath(path);
  }
}
