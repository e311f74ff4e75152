package cydarex.jrun.metrics;

import cydarex.jrun.GenericService;
import cydarex.jrun.MetricsManager;
import cydarex.jrun.Scheduler;
import cydarex.jrun.ServletService;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.util.RB;

import java.util.Date;

/**
 * An abstract class used to implement functionality that needs to
 * get regularly pushed updates from a metrics manager at
 * given intervals.
 */
public abstract class MonitorService extends ServletService implements Runnable
{
	private int interval;
	private MetricsManager mm;
	private Date now = new Date();
	private Scheduler scheduler;

    /**
     * This method is invoked periodically and specific implementations 
     * for that call implement various metrics functionalities such
     * as getting totals and writing data to a log.
     *
     * @param now current date
     */
    protected abstract void doUpdate(Date now);

    protected int getInterval() {
		return interval;
	}

    protected MetricsManager getMetricsManager() {
		return mm;
	}

	public void init()
		throws Exception
	{
        // With the parameter set, the existing "MetricsManager" service is shared. Otherwise this
        // service creates its own container and publishes it under "/metrics".
        // Only this service's own parameter counts: the server's MetricsManager key names this
        // service itself.
        if ( getServletConfig().getInitParameter("MetricsManager") != null ) {
		    this.mm = (MetricsManager) findService("MetricsManager");
		} else {
		    this.mm = new MetricsContainer();
		    registerService(mm);
		    GlobalNameSpace.getNameSpace().bindName("/metrics", mm);
		}
		// The interval is in seconds, a minute by default.
		this.interval = getIntegerParameter("interval", 60);
		now = new Date();
		scheduler = (Scheduler) findService("jrun.Scheduler");
		
		if (scheduler == null) throw new Exception(RB.getString(this, "Metrics.NoScheduler"));
	}

	protected void reschedule() {
        // Seconds are converted to milliseconds, e.g. 60 gives 60000.
        scheduler.schedule(this, System.currentTimeMillis()+(interval*1000));
	}

	public void run() {
        // The same Date object is reused on every run, so doUpdate should not keep it.
        now.setTime(System.currentTimeMillis());
		doUpdate(now);
		// Rescheduling after the update means the interval counts from the end of each update.
		reschedule();
	}
}
