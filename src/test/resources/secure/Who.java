import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;

/** Tells who asks; with "file" it writes that file and tells whether it was let. */
public class Who extends HttpServlet {
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();
    String file = req.getParameter("file");
    if (file != null) {
      try {
        new FileOutputStream(file).close();
        out.print("wrote");
      } catch (SecurityException e) {
        out.print("denied");
      }
      return;
    }
    out.print("user=" + req.getRemoteUser() + " manager=" + req.isUserInRole("manager") + " employee=" + req.isUserInRole("employee"));
  }
}
