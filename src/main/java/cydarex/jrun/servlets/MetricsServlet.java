/*
 * Prints a plain-text report of named server metrics taken from the MetricsManager bound at
 * "/metrics" in the global name space. init resolves that manager and looks up the index of every
 * name once, and doGet uses those indexes against the manager's latest snapshot array. After the
 * values, doGet prints the time since the snapshot and then any history lines.
 */
package cydarex.jrun.servlets;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.naming.GlobalNameSpace;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsServlet extends HttpServlet {

  MetricsManager metricsManager;
  String[] names = new String[] {
    "jcp.bytesIn",
    "jcp.bytesOut",
    "jcp.handledRq",
    "jcp.handledMs",
    "jcp.listenTh",
    "jcp.delayTh",
    "jcp.idleTh",
    "jcp.busyTh",
    "jcp.totalTh",
    "jcp.delayRq",
    "jcp.droppedRq",
    "jcp.delayMs",
    "web.bytesIn",
    "web.bytesOut",
    "web.handledRq",
    "web.handledMs",
    "web.listenTh",
    "web.delayTh",
    "web.idleTh",
    "web.busyTh",
    "web.totalTh",
    "web.delayRq",
    "web.droppedRq",
    "web.delayMs",
    "sessions",
    "sessionsInMem",
    "freeMemory",
    "totalMemory"
  };
  /**
   * Parallel to names: each entry is that metric's index in the snapshot array, and a negative
   * entry makes the metric print as 0.
   */
  int[] metrics;

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException {

    int[] data = metricsManager.getSnapshot();
    long time =
      metricsManager.getSnapshotTime();
    // Measures the time between the snapshot and this request, not the work of the request itself.
    long elapsed = System.currentTimeMillis() - time;

    PrintWriter out = res.getWriter();
    for(int i = 0; i < names.length; i++) {
      int value = 0;
      if (metrics[i] >= 0) {
	value = data[metrics[i]];
      }
      out.println(names[i] + " = " + value);
    }
    out.println();
    out.println("Elapsed time for this slice: " +
		elapsed + "ms");
    Vector list =
      metricsManager.getSnapshotHistory();
    // The snapshot history may be absent.
    if (list != null) {
      out.println();
      for(int i = 0; i < list.size(); i++) {
	out.println(list.elementAt(i));
      }
    }
    
  }

  /**
   * Throws when "/metrics" does not resolve, so the servlet does not start without a manager.
   */
  public void init() throws ServletException {
    metricsManager =
      (MetricsManager)GlobalNameSpace.getNameSpace().resolveName("/metrics");
    if (metricsManager == null) {
      throw new ServletException("Missing MetricsManager");
    }
    metrics =
      new int[names.length];
    for(int i = 0; i < names.length; i++) {
      metrics[i] = metricsManager.findMetric(names[i]);
    }
  }

}
