/*
 * Logs metric values at each scheduled interval through a named logger. init reads the format, the
 * logger name and the optional history size, prepares default zero values for a fixed set of jcp
 * and web counters, and schedules the first run. Each update takes a snapshot that resets the
 * auto-reset metrics, turns it into name-to-value properties, fills absent counters from the
 * defaults and passes the result with the format to the logger. MonitorService.run calls doUpdate
 * and then reschedules, so updates repeat every interval.
 */
package cydarex.jrun.metrics;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.MetricsManager;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A servlet that logs all of the metrics to a log file. The servlet has
 * the following initialization parameters:
 * <ul>
 * <li>loggername = name of logger to use
 * <li>interval = seconds between updates
 * <li>max.history = number of snapshots to keep
 * <li>format = format passed to the logger
 * </ul>
 */
public class MetricsLogger extends MonitorService
{
	private String format;
	private String loggerName;
    private Properties props = new Properties();
    private Logger logger;

    protected void doUpdate(Date t) { 
	    MetricsManager mm = getMetricsManager();
        // The resetting snapshot is taken before the enabled check, so auto-reset counters restart
        // every interval even when metrics logging is off.
        int[] snapshot = mm.getSnapshot(true);
        if ( logger.isMetricsEnabled() ) {
		   Properties p = mm.createProperties(snapshot);
		   Enumeration en = props.keys();
		   while ( en.hasMoreElements() ) {
			   String k = (String) en.nextElement();
			   // Defaults only fill gaps: a counter present in the snapshot keeps its real value,
			   // and one absent from it is logged as "0".
			   if ( p.get(k) == null ) p.put(k, props.get(k));
		   }
		   logger.logMetrics(p, format);
		}
	}

    public String getServletInfo() {
	    return RB.getString(this, "MetricsLogger.ServletInfo");
	}

    public void init()
        throws Exception
    {
	    super.init();
		
        this.format      = getInitParameter("format");
	    this.loggerName  = getInitParameter("loggername");
	    // doUpdate uses this logger without a null check, so init must run before the first
	    // scheduled update.
	    this.logger      = LogManager.getLogger(loggerName);

	    MetricsManager mm  = getMetricsManager();
		
        String history = getInitParameter("max.history");
        if (history != null) {
            // A max.history value that fails to parse is ignored, leaving the manager's current
            // history size.
            try {
			    mm.setSnapshotHistorySize(Integer.parseInt(history));
			}
            catch (Exception e) { }
		}

        String zero = "0";
        props.put("jcp.listenTh",   zero);
        props.put("jcp.idleTh",     zero);
        props.put("jcp.delayTh",    zero);
        props.put("jcp.busyTh",     zero);
        props.put("jcp.totalTh",    zero);
        props.put("jcp.handledRq",  zero);
        props.put("jcp.handledMs",  zero);
        props.put("jcp.delayRq",  zero);
        props.put("jcp.delayMs",  zero);
        props.put("jcp.droppedRq",  zero);
        props.put("jcp.bytesIn",    zero);
        props.put("jcp.bytesOut",   zero);
        props.put("web.listenTh",   zero);
        props.put("web.idleTh",     zero);
        props.put("web.delayTh",     zero);
        props.put("web.busyTh",     zero);
        props.put("web.totalTh",    zero);
        props.put("web.handledRq",  zero);
        props.put("web.handledMs",  zero);
        props.put("web.delayRq",  zero);
        props.put("web.delayMs",  zero);
        props.put("web.droppedRq",  zero);
        props.put("web.bytesIn",    zero);
        props.put("web.bytesOut",   zero);

	    // Starts the update cycle: the first doUpdate runs one interval after init, not right
	    // away.
	    reschedule();
	}

}
