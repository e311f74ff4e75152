/*
 * Repeats a target on a Scheduler every period milliseconds. The constructor queues the first run
 * at once, and each run queues the next at the previous deadline plus period, so late runs don't
 * shift later ones; cancel ends the chain at the next run.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.Logger;
import cydarex.jrun.Scheduler;

public class PeriodicRunnable implements Runnable {
	private Logger logger;
	private Scheduler scheduler;
	private Runnable target;
	private int period;
	private long nextDeadline;
	private boolean cancelled;

	PeriodicRunnable(Scheduler scheduler, Runnable target, int period) {
		this.logger = logger;
		this.scheduler = scheduler;
		this.period = period;
		this.target = target;
		cancelled = false;
		nextDeadline = System.currentTimeMillis();
		scheduler.schedule(this, nextDeadline);
	}

	public void cancel() {
		cancelled = true;
	}

	public final void run() {
		if (!cancelled) {
			target.run();
			nextDeadline += period;
			scheduler.schedule(this, nextDeadline);
		}
	}
}
