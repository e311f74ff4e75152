/*
 * Servlet that runs after a page server has set request attributes. It first captures the incoming
 * values of s, n, st, rs, u and b as text. Then it replaces or changes in place every one but u,
 * and writes the captured text.
 */
import java.io.*;
import java.util.*;
import javax.servlet.*;
import javax.servlet.http.*;
import com.cydarex.util.SimpleRecordSet;

/** Reads the values a page server passed and changes all but "u"; in "nest", only the array inside. */
public class Changer extends HttpServlet {
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String seen = "s=" + req.getAttribute("s") + " n=" + req.getAttribute("n") + " st=" + req.getAttribute("st")
        + " rs=" + req.getAttribute("rs") + " u=" + req.getAttribute("u") + " b=" + req.getAttribute("b");
    req.setAttribute("s", req.getAttribute("s") + "!");
    // n must arrive as a Double, or this throws ClassCastException; 2.0 comes back as 3.0.
    req.setAttribute("n", Double.valueOf(((Double) req.getAttribute("n")).doubleValue() + 1));
    Hashtable st = (Hashtable) req.getAttribute("st");
    st.put("added", "yes");
    req.setAttribute("st", st);
    try {
      SimpleRecordSet rs = (SimpleRecordSet) req.getAttribute("rs");
      // Changes row 0, column 0 in place. An empty record set throws here, and the failure leaves
      // as an IOException.
      rs.setField(0, 0, "changed");
      req.setAttribute("rs", rs);
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
    req.setAttribute("b", Boolean.FALSE);
    Hashtable nest = (Hashtable) req.getAttribute("nest");
    // nest is not set back as an attribute, so the added y is seen only by whoever holds that same
    // Vector.
    if (nest != null) ((Vector) nest.get("in")).addElement("y");
    res.getOutputStream().print(seen);
  }
}
