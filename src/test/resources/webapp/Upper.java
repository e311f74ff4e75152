import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;

/** A chain's second servlet: upper-cases what the one before it wrote, then gives the parameter x. */
public class Upper extends HttpServlet {
  public void init() {
    System.setProperty("upper.loaded", "yes");
  }

  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    BufferedReader in = req.getReader();
    StringBuffer sb = new StringBuffer();
    for (String l; (l = in.readLine()) != null; ) sb.append(l);
    res.setContentType("text/plain");
    res.getWriter().print("UPPER[" + sb.toString().toUpperCase() + "] x=" + req.getParameter("x"));
  }
}
