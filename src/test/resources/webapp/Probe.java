/*
 * Servlet that reports its greeting init parameter, servlet path, path info, query, all x values
 * and the include request URI. The do parameter can instead make it forward by path or by servlet
 * name, throw, or send 403. do can also make it include the to path between before| and |after
 * markers.
 */
import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;

/** Reports what it sees; "do" forwards, includes, dispatches by name or fails, once a request. */
public class Probe extends HttpServlet {
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // probe.seen makes do act only on the first pass. When a forward or include reaches this
    // servlet again in the same request, it only reports.
    String d = req.getAttribute("probe.seen") == null ? req.getParameter("do") : null;
    req.setAttribute("probe.seen", "y");
    String to = req.getParameter("to");
    if ("forward".equals(d)) { getServletContext().getRequestDispatcher(to).forward(req, res); return; }
    if ("named".equals(d)) { getServletContext().getNamedDispatcher(to).forward(req, res); return; }
    if ("fail".equals(d)) throw new IllegalStateException("failed");
    if ("status".equals(d)) { res.sendError(403); return; }
    String type = req.getParameter("type");
    // type sets the content type; without it, text/plain is used.
    res.setContentType(type == null ? "text/plain" : type);
    PrintWriter out = res.getWriter();
    String[] xs = req.getParameterValues("x");
    if ("include".equals(d)) {
      out.print("before|");
      // Flushing commits the response and sends before| ahead of whatever the included target
      // writes.
      out.flush();
      getServletContext().getRequestDispatcher(to).include(req, res);
      out.print("|after");
      return;
    }
    out.print("greeting=" + getInitParameter("greeting") + " path=" + req.getServletPath() + " info=" + req.getPathInfo()
      + " query=" + req.getQueryString() + " x=" + (xs == null ? null : String.join(",", xs))
      + " inc=" + req.getAttribute("javax.servlet.include.request_uri") + " v=1");
  }
}
