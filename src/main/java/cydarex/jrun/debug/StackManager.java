/*
 * Invoker in a servlet chain that records debug information for flagged requests. service hands
 * requests without cfasdebugsessionid in the query string straight to the next invoker. For the
 * rest it counts nesting, builds a ServletFrame, pushes it on a ServletExecutionStack kept on the
 * current thread, calls the next invoker and pops the frame. setNextInvoker must be called before
 * service.
 */
package cydarex.jrun.debug;

import cydarex.jrun.NameSpace;
import cydarex.jrun.ServletInvoker;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The StackManager keeps a ServletExecutionStack on the current thread
 * while it services debug requests (those whose query string contains
 * cfasdebugsessionid).  Each such service call pushes a ServletFrame
 * before passing the request to the next invoker and pops it afterwards.
 *
 */
public class StackManager extends ServletService implements ServletInvoker {
    /**
     * Depth of nested debug service calls; the start and end signals fire only when it moves
     * between zero and one.
     */
    private int servicingCount = 0;
    private ServletInvoker nextInvoker;

  public void destroy(Servlet servlet) {

    servlet.destroy();
  }

  public void endOfRequestSignal(){

    if(getLogger().isDebugEnabled())
      getLogger().logDebug(RB.getString(this,
          "StackManager.EndOfRequest"));
  }


  /**
   * @return short description
   */
  public String getServletInfo() {

    return RB.getString(this,
        "StackManager.ServletInfo");
  }

  /**
   * Initializes the servlet.
   */
  public void init() throws ServletException {

    registerService(this);
  }

  public void service (Servlet servlet,
           HttpServletRequest request,
           HttpServletResponse response)
    throws IOException, ServletException {
    String queryString = request.getQueryString();
    if (queryString == null || queryString.indexOf("cfasdebugsessionid") == -1) {
      nextInvoker.service(servlet, request, response);
      return;
    }
    // Only the outermost debug call logs the start, e.g. a nested call raises the count from 1 to
    // 2 without a second signal.
    if(servicingCount == 0)
        startOfRequestSignal();
    servicingCount++;


    try {


        if(getLogger().isDebugEnabled())
    getLogger().logDebug("service(): " + servlet);

  // get stack & push pointer to frame into it

  Thread thread = Thread.currentThread();
  // Threads that are not NameSpace instances cannot hold a stack, so the request is served without
  // a frame; the outer finally still lowers the count.
  if(!(thread instanceof NameSpace)) {
            nextInvoker.service(servlet, request, response);
      return;
  }

  ServletExecutionStack stack = (ServletExecutionStack)
    ((NameSpace) thread).resolveName(ServletExecutionStack.ATTRIBUTE);
  // The stack is created once per thread and bound on it, so later requests on that thread reuse
  // it.
  if(stack == null) {
    stack = new ServletExecutionStack();

    ((NameSpace) thread).bindName(ServletExecutionStack.ATTRIBUTE, stack);
  }
  ServletFrame frame = new ServletFrame();
  frame.init(servlet.getServletConfig().getServletContext(), servlet, request, response);
  stack.pushFrame(frame);

  try {
    // service request
        nextInvoker.service(servlet, request, response);
  }

  finally {
    stack.getFrames();
    // Popped in finally so the stack stays balanced when the next invoker throws.
    stack.popFrame();
  }


    }
    finally {
        servicingCount--;
        if(servicingCount == 0)
            endOfRequestSignal();
    }
    }

    public void setNextInvoker(ServletInvoker next) {
    nextInvoker = next;
    }

    public void startOfRequestSignal(){
    if(getLogger().isDebugEnabled())
        getLogger().logDebug(RB.getString(this,
            "StackManager.StartOfRequest"));
    }

}
