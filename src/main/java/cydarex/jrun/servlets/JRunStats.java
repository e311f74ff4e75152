/*
 * Renders per-request timing as HTML for the current worker thread. getMethodStats turns the
 * timing attributes that ThreadLogger left on the thread into JRunMethodStat records, removing the
 * attributes as it goes and sorting the records by total time, largest first. createStats writes
 * the request's elapsed time and a table of these records. service either writes the stats
 * directly when it is included, or acts as a filter: it echoes the request body with its headers
 * and splices the stats in after the first closing body or html tag, or appends them at the end.
 */
package cydarex.jrun.servlets;

import cydarex.jrun.WorkerThread;
import cydarex.jrun.methodTimer.ThreadLogger;
import cydarex.jrun.util.RB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunStats extends BaseServlet {

  /**
   * The heading labels, the cell background colour and the cell text come from the resource bundle
   * for the given locale, so the markup follows the response locale.
   */
  protected void createStats(final PrintWriter out,
			     final Locale locale) {
    getElapsedTime();
    out.println("<center>");
    out.println(RB.getString(this, "JRunStats.Title", locale));
    // Table width
    final int w = 600;
    String col;
    // Every header and data cell shares this attribute string, for example " bgcolor=" followed by
    // the bundle value.
    col = " bgcolor=" + RB.getString(this,
				     "JRunStats.BackgroundColor",
				     locale);
    // Create the total table
    out.println("<table cellspacing=1 cellpadding=5 width=" + w + ">");

    out.println("<tr>");
    out.println("<tr><td" + col + " align=left>" +
		RB.getString(this, "JRunStats.ExecutionTime", locale) +
		" " + getElapsedTime() +
		" ms</td></tr>");

    out.println("</table>");
    
    // No method table is written when the thread has no timing attributes.
    final Vector l = getMethodStats();
    if (l.size() > 0) {
      out.println("<table cellspacing=1 cellpadding=5 width=" + w + ">");
      {
	final StringBuffer b = new StringBuffer();
	b.append("<tr>");
	b.append("<th");
	b.append(col);
	b.append(">");
	b.append(RB.getString(this, "JRunStats.TotalHeading", locale));
	b.append("</th>");
	b.append("<th");
	b.append(col);
	b.append(">");
	b.append(RB.getString(this, "JRunStats.HitsHeading", locale));
	b.append("</th>");
	b.append("<th");
	b.append(col);
	b.append(">");
	b.append(RB.getString(this, "JRunStats.MethodHeading", locale));
	b.append("</th>");
	b.append("<th");
	b.append(col);
	b.append(">");
	b.append(RB.getString(this, "JRunStats.CalledHeading", locale));
	b.append("</th>");
	b.append("<th");
	b.append(col);
	b.append(">");
	b.append(RB.getString(this, "JRunStats.LineHeading", locale));
	b.append("</th>");
	b.append("<tr>");
	out.println(b.toString());
      }

      
      for(int i = 0; i < l.size(); i++) {
	final JRunMethodStat stat =
	  (JRunMethodStat)l.elementAt(i);
	final StringBuffer b = new StringBuffer();
	b.append("<tr>");
	b.append("<td"); b.append(col); b.append(" align=right>");
	b.append(stat.totalElapsed);
	b.append("</td>");
	b.append("<td"); b.append(col); b.append(" align=right>");
	b.append(stat.count);
	b.append("</td>");
	b.append("<td"); b.append(col); b.append(">");
	b.append(stat.className);
	b.append(".");
	b.append(stat.methodName);
	b.append("</td>");
	// Records without a caller show empty Called and Line cells, so every row keeps five columns.
	String method = "";
	String line = "";
	if (stat.callClassName != null) {
	  method = stat.callClassName + "." + stat.callMethodName;
	  line = stat.line;
	}
	b.append("<td"); b.append(col); b.append(">");
	b.append(method);
	b.append("</td>");
	b.append("<td"); b.append(col); b.append(" align=right>");
	b.append(line);
	b.append("</td>");
	b.append("<tr>");
	out.println(b.toString());
      }
      out.println("</table>");
    }
    out.println("</center>");
  }

  /**
   * Returns 0 unless the current thread is a WorkerThread with a positive start time.
   */
  public long getElapsedTime() {
    long elapsed = 0;
    final Thread t = Thread.currentThread();
    if (t instanceof WorkerThread) {
      final long start = ((WorkerThread)t).getStartTime();
      if (start > 0)
        elapsed = (System.currentTimeMillis() - start);
    }
    return elapsed;
  }

  /**
   * Always returns a Vector, which is empty for threads that are not WorkerThreads.
   */
  public Vector getMethodStats() {
    final Vector l = new Vector();
    final Thread t = Thread.currentThread();
    if (t instanceof WorkerThread) {
      final WorkerThread wt = (WorkerThread)t;
      // Go through the list of attributes looking
      // for method timings.
      final Enumeration e = wt.getAttributeNames();
      while(e.hasMoreElements()) {
	final String attr = (String)e.nextElement();
	if (attr.startsWith(ThreadLogger.STATS_PREFIX)) {
	  // We have a timing entry, now separate
	  // the fields. First: className, then
	  // methodName, then callClassName,
	  // then callMethodName, then line.
	  final long[] time = (long[])wt.getAttribute(attr);
	  // Then, consume it so we don't get it next time
	  wt.removeAttribute(attr);
	  // Pull apart the individual time fields
	  final String s = attr.substring(ThreadLogger.STATS_PREFIX.length());
	  // After the prefix, the attribute name holds comma-separated fields, for example
	  // "Foo,bar,Baz,qux,42"; tokens beyond the fifth are ignored.
	  final StringTokenizer st = new StringTokenizer(s, ",");
	  final String[] fields = new String[5];
	  int i = 0;
	  while(st.hasMoreElements() && i < fields.length) {
	    fields[i++] = (String)st.nextElement();
	  }
	  // If we have a valid record, create a stats structure
	  if (i >= 2) {
	    final JRunMethodStat stat = new JRunMethodStat();
	    stat.className = fields[0];
	    stat.methodName = fields[1];
	    // With exactly three or four fields, the missing caller fields stay null.
	    if (i > 2) {
	      stat.callClassName = fields[2];
	      stat.callMethodName = fields[3];
	      stat.line = fields[4];
	    }
	    stat.count = time[ThreadLogger.STATS_COUNT];
	    stat.totalElapsed = time[ThreadLogger.STATS_ELAPSED];
	    // Last, insert this element into the
	    // output collection in elapsed time order
	    int pos = l.size();
	    // Places the new record before the first entry with a smaller total. With totals [50, 20],
	    // a new 30 goes to index 1, giving [50, 30, 20], and a new 20 goes after the existing 20,
	    // so ties keep their arrival order.
	    for(int k = 0; k < l.size(); k++) {
	      final JRunMethodStat s2 =
		(JRunMethodStat)l.elementAt(k);
	      if (stat.totalElapsed > s2.totalElapsed) {
		pos = k;
		break;
	      }
	    }
	    l.insertElementAt(stat, pos);
	  }
	}
      }
      return l;
    } else {
      return l;
    }
  }

  public String getServletInfo() {
    return RB.getString(this, "JRunStats.ServletInfo");
  }

  public void service(final HttpServletRequest req,
		      final HttpServletResponse res)
       throws java.io.IOException {
    final Object servletpath =
      req.getAttribute("javax.servlet.include.servlet_path");
    // The container sets this request attribute during an include, so in that case only the stats
    // fragment is written into the including response.
    final boolean include = servletpath != null;
    if (include) {
      createStats(res.getWriter(),
		  res.getLocale());
    } else {
      // A request with a content type is treated as output from a servlet chain that has to be
      // echoed, with the stats spliced into it.
      final String ctype = req.getContentType();
      if (ctype != null) {
	res.setContentType(ctype);
	
	// Copy all headers other than the content-length.
	final Enumeration e = req.getHeaderNames();
	while(e.hasMoreElements()) {
	  final String name = (String)e.nextElement();
	  // Content-length is skipped because adding the stats changes the length of the body.
	  if (! name.equalsIgnoreCase("content-length")) {
	    res.setHeader(name, req.getHeader(name));
	  }
	}
	
	// Read the data returned from the servlet chain
	// looking for either a </body> or a </html> to
	// implant any in-process stats. If nothing has
	// been found by EOF, then create stats and place
	// them at the end.
	final PrintWriter out = res.getWriter();
	final BufferedReader in = req.getReader();
	boolean statswritten = false;
	while(true) {
	  final String line = in.readLine();
	  if (line == null)
	    break;
	  if (! statswritten) {
	    final String lowerline = line.toLowerCase();
	    // Both "</body>" and "</html>" are seven characters long, so the same offset works for
	    // whichever tag matched.
	    final int length = 7; //"</body>".length();
	    int pointer = -1;
	    // On a given line "</body>" is tried before "</html>". For "x</body></html>" the match is
	    // at 1, so "x</body>" is written, then the stats, then "</html>".
	    if ((pointer = lowerline.indexOf("</body>")) >= 0 ||
		(pointer = lowerline.indexOf("</html>")) >= 0) {
	      out.println(line.substring(0, pointer + length));
	      createStats(out, res.getLocale());
	      if (pointer + length < line.length()) {
		out.println(line.substring(pointer + length));
	      }
	      // Only the first matching line gets the stats, because later lines skip the search.
	      statswritten = true;
	      continue;
	    }
	  }
	  out.println(line);
	}
	if (! statswritten) {
	  createStats(out, res.getLocale());
	}
      } else {
	// Without a content type there is no body to echo, so only the stats are written.
	createStats(res.getWriter(),
		    res.getLocale());
      }
      
    }

  }

}
