package cydarex.jrun;

import javax.servlet.http.HttpServletRequest;

/**
 * Listens for the start and end of request events within the servlet engine.
 *
 */
public interface RequestEventListener
{
  /**
   * Denote the end of processing a request.
   *
   * @param request request being processed
   */
  public void endRequest(HttpServletRequest request);

  /**
   * Denote the start of processing a request.
   *
   * @param request request being processed
   */
  public void startRequest(HttpServletRequest request);
}
