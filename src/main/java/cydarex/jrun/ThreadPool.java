/*
 * Pools worker threads that take requests from a wrapped RunnableFactory and run them under a
 * limit on concurrent runs. Each WorkerThread in this group loops through createRunnable, run and
 * swapRunnable. createRunnable and swapRunnable forward to the wrapped factory, and createRunnable
 * also decides whether to spawn a handler, retire the caller or drop a request. Thread counts are
 * guarded by this pool's lock, and metric updates by the lock on the MetricsManager. setMaxThreads
 * has to come first, since the other setters clamp against the current maximum.
 */
package cydarex.jrun;

public class ThreadPool extends ThreadGroup implements RunnableFactory {

    public static final String LISTEN_TH    = ".listenTh";
    public static final String DELAY_TH     = ".delayTh";
    public static final String BUSY_TH      = ".busyTh";
    public static final String IDLE_TH      = ".idleTh";
    public static final String TOTAL_TH     = ".totalTh";
    public static final String DELAY_RQ     = ".delayRq";
    public static final String DROPPED_RQ   = ".droppedRq";
    public static final String DELAY_MS     = ".delayMs";

    protected RunnableFactory factory;
    protected Logger logger;
    protected MetricsManager mm;

    /**
     * minHandlers is how many listening or just-spawned threads createRunnable tries to keep;
     * activeHandlers caps concurrent run calls; maxHandlers caps the total.
     */
    protected int minHandlers;
    protected int activeHandlers;
    protected int maxHandlers;
    protected int listeningMetric;
    protected int listening;    // number of handlers waiting for an i/o request
                                // protected by "this"
    protected int justSpawned;  // number of handlers that haven't done a
                                // successful createRunnable yet
                                // protected by "this"
    protected int busyMetric;
    protected int busy;         // number of handlers servicing a request
                                // protected by "this"
    protected int waitingMetric;
    protected int delayMetric;
    protected int idleMetric;
    protected int totalMetric;
    protected int total;        // total number of handler threads
                                // protected by "this"
    protected int gotDelayed;
    protected int gotDropped;

    private long handlerId = 0;

    public ThreadPool(String name, RunnableFactory rf,
                      Logger log) {
        this(name, rf, log, new NoopMetricsManager());
    }

    public ThreadPool(String name, RunnableFactory rf,
                      Logger log, MetricsManager mm) {
        super(name);
        factory = rf;
        logger = log;
        this.mm = mm;

        listening = 0;
        justSpawned = 0;
        busy = 0;

	listeningMetric = mm.createMetric(name + LISTEN_TH);
	waitingMetric = mm.createMetric(name + DELAY_TH);
	idleMetric = mm.createMetric(name + IDLE_TH);
	busyMetric = mm.createMetric(name + BUSY_TH);
	totalMetric = mm.createMetric(name + TOTAL_TH);
	gotDelayed = mm.createMetric(name + DELAY_RQ, true);
	gotDropped = mm.createMetric(name + DROPPED_RQ, true);
	delayMetric = mm.createMetric(name + DELAY_MS, true);

	for (int i=0; i < minHandlers; i++) {
	    spawnHandler();
	}
    }

    /**
     * Called as a WorkerThread exits, undoing the counts that spawnHandler added.
     */
    protected void cleanupHandler(WorkerThread wt) {
        synchronized (mm) {
            mm.updateMetric(totalMetric, -1);
            mm.updateMetric(idleMetric, -1);
        }
        synchronized (this) {
            total--;
        }
    }

    public Runnable createRunnable() throws InterruptedException {
        WorkerThread wt = (WorkerThread)Thread.currentThread();
        boolean dropThread = false;
        synchronized (mm) {
            // The idle metric counts threads not listening, waiting or busy, so each state change
            // pairs a +1 in one metric with a -1 in another.
            mm.updateMetric(listeningMetric, 1);
            mm.updateMetric(idleMetric, -1);
        }
        Runnable result = null;
        synchronized (this) {
            if (wt.isNew) {
                justSpawned--;
                wt.isNew = false;
            }
            listening++;
        }
        try {
            result = factory.createRunnable();
            // An interrupt during the wait means shutdown. A request already taken is destroyed
            // with reason EXCEPTION instead of being run.
            if (result != null && wt.isInterrupted()) {
                factory.destroyRunnable(result, EXCEPTION);
                result = null;
                throw new InterruptedException();
            }
        } finally {
            synchronized (mm) {
                mm.updateMetric(listeningMetric, -1);
                mm.updateMetric(idleMetric, 1);
            }
            synchronized (this) {
                listening--;
                // count is the other threads waiting for, or about to wait for, a request.
                int count = listening + justSpawned;
                if (result != null) {
                    // With no other listener, no room for another thread and every active slot
                    // busy, the request is destroyed with reason BUSY and null is returned, so the
                    // caller goes back to listening.
                    if (count <= 0 && total >= maxHandlers
                      && busy >= activeHandlers) {
                        dropThread = true;
                    } else if (count < minHandlers && total < maxHandlers) {
                        // Refills listeners: with minHandlers 2, this thread leaving count at 1
                        // and total at 5 under a maximum of 10, one handler is started.
                        spawnHandler();
                    }
                } else if (count >= minHandlers) {
                    // No request and enough other listeners, so the caller retires. Thrown from
                    // finally, this replaces any exception the factory threw.
                    throw new InterruptedException();
                }
            }
            if (dropThread) {
                mm.updateMetric(gotDropped, 1);
                factory.destroyRunnable(result, BUSY);
                result = null;
            }
        }
        return result;
    }

    public void destroyRunnable(Runnable r, int reason) {
        factory.destroyRunnable(r, reason);
    }

    /**
     * Blocks while busy is at activeHandlers, until a finishing run calls notifyAll; a delayed
     * request adds its wait in ms to delayMetric.
     */
    public void run(Runnable r) {
	long enter = System.currentTimeMillis();
	long start = enter;
        WorkerThread wt = (WorkerThread)Thread.currentThread();
	boolean delayed = false;
        synchronized (mm) {
            mm.updateMetric(waitingMetric, 1);
            mm.updateMetric(idleMetric, -1);
        }
        synchronized (this) {
            while (busy >= activeHandlers) {
                delayed = true;
                try {
                    // Catching the exception clears the interrupt status; the shutdown flag that
                    // WorkerThread.interrupt sets is what later stops the thread, in swapRunnable.
                    wait();
                } catch (InterruptedException e) {
                    // ignored; keep waiting for a free slot
                }
            }
            busy++;
        }
        synchronized (mm) {
	    if (delayed) {
		mm.updateMetric(gotDelayed, 1);
		start = System.currentTimeMillis();
		mm.updateMetric(delayMetric, (int)(start - enter));
	    }
            mm.updateMetric(waitingMetric, -1);
            mm.updateMetric(busyMetric, 1);
        }
	try {
	    wt.markStart(start);
	    r.run();
	} finally {
            synchronized (this) {
                busy--;
		// paranoid check to make sure we never go negative
		if (busy < 0) {
		    busy = 0;
		}
                notifyAll();
            }
            synchronized (mm) {
                mm.updateMetric(busyMetric, -1);
                mm.updateMetric(idleMetric, 1);
            }
        }
    }

    /**
     * Clamped to 1..maxHandlers; with maxHandlers still 0 the result is 0, and every run call
     * would wait.
     */
    public void setActiveThreads(int n) {
        if (n < 1) {
            n = 1;
        }
        if (n > maxHandlers) {
            n = maxHandlers;
        }
        activeHandlers = n;
    }

    /**
     * Lowers minHandlers and activeHandlers to fit; a value of 0 or less becomes 1. Threads
     * already above the new cap keep running.
     */
    public void setMaxThreads(int n) {
        if (n < 1) {
            n = 1;
        }
        if (minHandlers > n) {
            minHandlers = n;
        }
        if (activeHandlers > n) {
            activeHandlers = n;
        }
        maxHandlers = n;
    }

    /**
     * Only raises minHandlers, one step at a time, starting a handler per step while listening is
     * below it and total is below the cap. Going from 1 to 3 with one listener, both steps spawn,
     * since new threads are not yet listening.
     */
    public void setMinThreads(int n) {
        if (n < 1) {
            n = 1;
        }
        if (n > maxHandlers) {
            n = maxHandlers;
        }
        while (minHandlers < n) {
            minHandlers++;
            if (listening < minHandlers && total < maxHandlers) {
                spawnHandler();
            }
        }
    }

    public synchronized void shutdown() {
        // Interrupts the threads enumerated from this group, not subgroups; for a WorkerThread
        // this also sets its shutdown flag.
        Thread[] trds = new Thread[activeCount()];
        for (int i = enumerate(trds, false); i-- > 0;) {
            trds[i].interrupt();
        }
    }

    protected void spawnHandler() {
        String nm = getName() + '-' + handlerId;
        Thread handler = new WorkerThread(this, nm, logger);
        synchronized (this) {
            handlerId++;
            total++;
            justSpawned++;
        }
        synchronized (mm) {
            mm.updateMetric(totalMetric, 1);
            mm.updateMetric(idleMetric, 1);
        }
        handler.start();
    }

    /**
     * Shutdown is checked before and after fetching the next request. Any request held at that
     * point is destroyed with reason SHUTDOWN; one that the factory gives up on (an idle timeout)
     * is destroyed with reason EXCEPTION. Either way the request is destroyed before the exception
     * is thrown.
     */
    public Runnable swapRunnable(Runnable r) throws InterruptedException {
        WorkerThread wt = (WorkerThread)Thread.currentThread();
        if (wt.isShutdown()) {
            factory.destroyRunnable(r, SHUTDOWN);
            throw new InterruptedException();
        }
        Runnable result;
        try {
            // Hands back the finished request and fetches the next; null ends the WorkerThread's
            // inner loop and sends it back to createRunnable.
            result = factory.swapRunnable(r);
        } catch (InterruptedException e) {
            factory.destroyRunnable(r, EXCEPTION);
            throw e;
        }
        if (result != null && wt.isShutdown()) {
            factory.destroyRunnable(result, SHUTDOWN);
            throw new InterruptedException();
        }
        return result;
    }
}
