/*
 * Servlet service that loads a crontab-style file at startup and queues each entry on the shared
 * scheduler; the entries then fetch their command URL and reschedule themselves. service renders
 * an HTML table of each entry's command and next matching time. destroy stops every entry so the
 * chain of reschedules ends. init must run before service, because service reads the CronTab that
 * init builds.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.Scheduler;
import cydarex.jrun.ServletService;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*
* CrontabServlet
*/

public class
CronService
extends ServletService {

  private boolean stop;
  private String cronFile;
  private CronTab cronTab;

  
  public void
  destroy() {
  	stop = true;
  	// the entries reschedule themselves after each run until they are stopped
  	if (cronTab != null)
  	  for (Enumeration e = cronTab.elements(); e.hasMoreElements(); )
  	    ((CronTabEntry)e.nextElement()).stop();
  	super.destroy();
  }
  
  
  public String
  getServletInfo() {
  	return "JRun Scheduler Servlet";
  }

  public void
  init()
    throws Exception {
    // schedfile is required; logfile may be absent, in which case entries log nothing.
    cronFile = getInitParameter("schedfile");
    String logFile = getInitParameter("logfile");
    if (cronFile == null)
      throw new ServletException("Must specify 'schedfile' init parameter.");
    stop = false;
    // A NullPointerException anywhere in this block, including one from a null scheduler when the
    // file has entries, is reported as a missing scheduling service.
    Scheduler scheduler = (Scheduler)findService("jrun.Scheduler");
    try {
      cronTab = new CronTab(cronFile, scheduler, logFile);
      for (Enumeration e = cronTab.elements(); e.hasMoreElements(); ) {
        CronTabEntry ctm = (CronTabEntry)e.nextElement();
        // Each entry is queued once here at its next matching time; later runs come from the entry
        // rescheduling itself.
        scheduler.schedule(ctm, ctm.nextTime());
      }
    } catch (IOException ioe) {
      throw new ServletException("error reading crontab file: " + ioe.getMessage(), ioe);
    } catch (NullPointerException npe) {
      throw new ServletException("could not find scheduling service");
    }
    getLogger().logInfo("Scheduler started");
  }

  public void
  service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    response.setContentType("text/html");
    ServletOutputStream os = response.getOutputStream();
    os.println("<HTML><BODY BGCOLOR=ffffff>");
    os.println("<CENTER><H2>CronServlet 3.0</H2>");
    os.println("<TABLE BORDER=2 CELLPADDING=4 CELLSPACING=4>");
    os.println("<TR>");
    os.println("<TH>Action</TH>");
    os.println("<TH>Next Scheduled Time</TH>");
    os.println("</TR>");
    for (Enumeration e = cronTab.elements(); e.hasMoreElements(); ) {
      CronTabEntry ctm = (CronTabEntry)e.nextElement();
      os.println ("<TR>");
      // nextTime recomputes from the current clock, so the shown time is the next match after now,
      // not the deadline already queued.
      os.println("<TD>" + ctm.getCommand() + "</TD><TD>" + new Date(ctm.nextTime()) + "</TD>");
      os.println("</TR>");
    }
    os.println("</TABLE>");
    os.println("<P><HR><P>");
    os.println("(c) 1997-1999 "+
		   "<A HREF=\"http://www.vendor.example/\">"+
		   "Vendor Corporation</A> - All Rights Reserved");
    os.println("</CENTER>");
  }
}
