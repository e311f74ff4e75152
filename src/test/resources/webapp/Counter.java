/*
 * Servlet that keeps a per-session hit count and stores a binding listener once per session. A ttl
 * parameter sets the session's idle timeout, and the reply is the session id and the count.
 */
import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;

/** Counts in its session; ttl sets the session's idle time, and a listener notes its unbinding. */
public class Counter extends HttpServlet {
  public static class Listener implements HttpSessionBindingListener, Serializable {
    public void valueBound(HttpSessionBindingEvent e) { }
    public void valueUnbound(HttpSessionBindingEvent e) {
      // Notes the unbinding in a system property keyed by the session id, which code in the same
      // JVM can read after the session ends.
      System.setProperty("unbound." + e.getSession().getId(), "yes");
    }
  }

  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    HttpSession session = req.getSession(true);
    Integer count = (Integer) session.getAttribute("count");
    // The first request gives 1, and each later request adds 1.
    count = count == null ? 1 : count + 1;
    session.setAttribute("count", count);
    if (session.getAttribute("listener") == null) session.setAttribute("listener", new Listener());
    // A non-numeric ttl throws NumberFormatException.
    if (req.getParameter("ttl") != null) session.setMaxInactiveInterval(Integer.parseInt(req.getParameter("ttl")));
    res.setContentType("text/plain");
    res.getWriter().print(session.getId() + " " + count);
  }
}
