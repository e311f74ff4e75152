/*
 * Servlet that sets a request attribute and a session value, then finds the debug execution stack
 * by name on the current thread. It prints the thread name, the top frame's servlet-scope entry
 * count, and each name=value of the form, request, session and cookie scopes.
 */
import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;
import cydarex.jrun.NameSpace;
import cydarex.jrun.debug.ServletExecutionStack;
import cydarex.jrun.debug.ServletFrame;

/** Shows the scopes of the frame that the debug service pushed for this request. */
public class Frames extends HttpServlet {
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    req.setAttribute("attr", "a1");
    req.getSession(true).setAttribute("sv", "s1");
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();
    out.print(Thread.currentThread().getName());
    ServletExecutionStack stack = (ServletExecutionStack)
        ((NameSpace) Thread.currentThread()).resolveName(ServletExecutionStack.ATTRIBUTE);
    if (stack == null || stack.getFrames().length == 0) {
      out.print(" no frame");
      return;
    }
    ServletFrame frame = stack.getFrame(0);
    out.print(" servlet:" + frame.getScopeData("servlet").length);
    for (String scope : new String[] {"form", "request", "session", "cookie"}) {
      Object[][] data = frame.getScopeData(scope);
      // In each scope's data, row 0 holds the names and row 2 holds the values.
      for (int i = 0; i < data[0].length; i++) out.print(" " + scope + "." + data[0][i] + "=" + data[2][i]);
    }
  }
}
