/*
 * Servlet that writes back the request's method, URI, path info, query, x, X-Test header and
 * remote address. It adds status 201 when created is present.
 */
import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;

/** Echoes what the request holds; answers 201 with a header when asked. */
public class Echo extends HttpServlet {
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (req.getParameter("created") != null) res.setStatus(201);
    res.setHeader("X-Reply", "yes");
    res.setContentType("text/plain");
    res.getWriter().print(req.getMethod() + " uri=" + req.getRequestURI() + " info=" + req.getPathInfo()
        + " query=" + req.getQueryString() + " x=" + req.getParameter("x") + " header=" + req.getHeader("X-Test")
        + " addr=" + req.getRemoteAddr());
  }
}
