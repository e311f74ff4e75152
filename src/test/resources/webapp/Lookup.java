/*
 * Servlet that looks up the naming entry chosen by what and uses it. A data source runs a query, a
 * mail session gives its SMTP host, and a URL entry is printed. JMS sends to or receives from the
 * orders queue, a named env entry prints its class and value, and the user transaction is printed.
 * Failures inside the try are printed as error plus the exception rather than thrown.
 */
import java.io.*;
import java.sql.*;
import javax.naming.*;
import javax.servlet.*;
import javax.servlet.http.*;

/** Looks up what the binding services bound and uses it. */
public class Lookup extends HttpServlet {
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();
    try {
      Context ctx = new InitialContext();
      String what = req.getParameter("what");
      if ("jdbc".equals(what)) {
        // dsn names the data source under java:comp/env/jdbc/.
        javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup("java:comp/env/jdbc/" + req.getParameter("dsn"));
        Connection c = ds.getConnection();
        ResultSet rs = c.createStatement().executeQuery("select 40 + 2");
        rs.next();
        // Prints the data source class, the query result 42, and the connection's identity hash,
        // which differs between distinct connection objects.
        out.print(ds.getClass().getName() + " " + rs.getInt(1) + " " + System.identityHashCode(c));
        c.close();
      } else if ("mail".equals(what)) {
        javax.mail.Session s = (javax.mail.Session) ctx.lookup("java:comp/env/mail/local");
        out.print("mail " + s.getProperty("mail.smtp.host"));
      } else if ("url".equals(what)) {
        out.print("url " + ctx.lookup("java:comp/env/url/home"));
      } else if ("send".equals(what) || "receive".equals(what)) {
        javax.jms.QueueConnectionFactory f = (javax.jms.QueueConnectionFactory) ctx.lookup("java:comp/env/jms/QueueConnectionFactory");
        javax.jms.Queue q = (javax.jms.Queue) ctx.lookup("java:comp/env/jms/orders");
        // The topic factory and topic are looked up only to check they are bound. A missing one
        // ends the request with an error before any connection opens.
        ctx.lookup("java:comp/env/jms/TopicConnectionFactory");
        ctx.lookup("java:comp/env/jms/news");
        javax.jms.QueueConnection con = f.createQueueConnection();
        // A JMS connection delivers no messages to receivers until started.
        con.start();
        javax.jms.QueueSession session = con.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        if ("send".equals(what)) {
          session.createSender(q).send(session.createTextMessage(req.getParameter("text")));
          out.print("sent");
        } else {
          // Waits up to 5000 ms. When the queue is empty, m is null and "received null" is
          // printed.
          javax.jms.TextMessage m = (javax.jms.TextMessage) session.createReceiver(q).receive(5000);
          out.print("received " + (m == null ? null : m.getText()));
        }
        // Closing the connection also closes its session, sender and receiver.
        con.close();
      } else if ("env".equals(what)) {
        Object v = ctx.lookup("java:comp/env/" + req.getParameter("name"));
        // An unbound name throws NameNotFoundException, which the catch prints.
        out.print(v.getClass().getName() + " " + v);
      } else if ("utx".equals(what)) {
        out.print("utx " + ctx.lookup("java:comp/UserTransaction"));
      }
    } catch (Exception e) {
      out.print("error " + e);
    }
  }
}
