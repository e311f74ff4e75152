/*
 * Runs a request through the servlets named in a comma separated list. Both forward and include
 * build a JRunChain from the names and hand it to JRunSE.runServlet, together with the request
 * from wrap and a JRunResponse. Subclasses override wrap and run to change the paths the servlets
 * see and when dispatching may fail. A response that is not already a JRunResponse is wrapped
 * first.
 */
package cydarex.jrun.servlet;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches to a servlet, or a chain "a,b", by name. The request keeps its
 * own paths.
 */
class JRunNamedDispatcher implements RequestDispatcher
{
  /** The comma separated servlet names; null when nothing is mapped. */
  String names;
  JRunSE jrun;

  JRunNamedDispatcher(String names, JRunSE jrun)
  {
    this.names = names;
    this.jrun = jrun;
  }

  public void forward(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    run(wrap((HttpServletRequest)request, false), toJRunResponse(response));
  }

  public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    JRunResponse iresp = toJRunResponse(response).getIncludeResponse();
    iresp.setJRun(jrun);
    run(wrap((HttpServletRequest)request, true), iresp);
  }

  /**
   * The request the servlets see.
   */
  ForwardRequest wrap(HttpServletRequest request, boolean include)
  {
    return ForwardRequest.create(request, jrun);
  }

  void run(ForwardRequest request, JRunResponse response)
    throws ServletException, IOException
  {
    JRunChain chain = new JRunChain();
    // Each comma separated name is trimmed, and JRunChain drops a name added before. So "a, b, a"
    // gives the chain a then b.
    for (StringTokenizer st = new StringTokenizer(names, ","); st.hasMoreTokens(); )
      chain.addServlet(st.nextToken().trim());
    jrun.runServlet(chain, request, response);
  }

  private JRunResponse toJRunResponse(ServletResponse response)
  {
    if (response instanceof JRunResponse) return (JRunResponse)response;
    return JRunResponse.create((HttpServletResponse)response, jrun);
  }
}
