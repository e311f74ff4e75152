package cydarex.jrun.metrics;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.util.HashtableNS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * Implements a container for a set of metrics. It is possible to create
 * metrics values, and also to get all the current values of the metrics stored in
 * the container.
 */
public class MetricsContainer
    extends HashtableNS
    implements MetricsManager
{
    private int nextMetric;
	int[] metrics;
    private Stack free;
    long lastSnapshotTime;

    Vector history = new Vector();
    int maxHistorySize = 10;
    int[] ccBucket = new int[2];
    public Thread ccThread = null;
	int rqIndex = 0;
	int msIndex = 0;
    public boolean ccFlag = false;
    private Runtime rt = Runtime.getRuntime();
    private int freeMemoryMetric, totalMemoryMetric;
    /**
     * Creates a metrics container.
     */
    public MetricsContainer() {
		// Starts with 100 slots. createMetric doubles the array when they run out.
		metrics = new int[100];
        free = new Stack();
        nextMetric = 0;
        lastSnapshotTime = System.currentTimeMillis();
        // These are created first and take indexes 0 and 1. getCCBuckets relies on index 0 meaning
        // its indexes have not been looked up yet.
        freeMemoryMetric = createMetric("freeMemory");
        totalMemoryMetric = createMetric("totalMemory");
    }

    /**************************************************************
     * Implements the MetricsManager interface:
     */

    /**
     * Creates a metric with the given name in the container (if a metric
     * with the given name doesn't exist yet). Created metrics do not
     * reset their value when the '.getSnapshot(reset=true)' method of the
     * MetricsManager is called. If you do need a metric to reset its value
     * (calculate hits per second) then use the 'createMetric' with the
     * "reset" parameter.
     *
     * @param name the name of the metric. I recommend that you use names that have
     * packages to avoid any name collisions.
     * @return the id of the created metric
     */
    public int createMetric(String name) {
        return createMetric(name, false);
    }

    /**
     * Creates a metric with the given name in the container (if a metric
     * with the given name doesn't exist yet).
     *
     * @param name the name of the metric. I recommend that you use names that have
     * packages to avoid any name collisions.
     * @param reset if true then the metric is automatically set to zero when
     * 'getSnapshot(true)' is called
     * @return the id of the created metric
     */
    public synchronized int createMetric(String name, boolean reset) {
        // An existing name returns its current index unchanged, and the reset argument is then
        // ignored.
        Metric metric = (Metric) get(name);
        if (metric == null) {
            synchronized (this) {
                int index;

                // Indexes freed by deleteMetric are reused before new ones are taken, which keeps
                // the array dense.
                if (free.isEmpty()) {
                    if (nextMetric >= metrics.length) {
						// Growth doubles the array, e.g. 100 slots become 200 when index 100 is
						// needed.
						int[] array = new int[metrics.length << 1];
						System.arraycopy(metrics, 0, array, 0, metrics.length);
						metrics = array;	
					}

                    index = nextMetric++;
                }

                else {
                    index = ((Integer) free.pop()).intValue();
                }
                
                /* Create a metric instance */
                metric = new Metric(this, name, index, reset);
                put(name, metric);
            }
        }
        
        return metric.getIndex();
    }

    public Properties createProperties(int[] snapshot) {
        Properties properties = new Properties();

        if (snapshot != null) {
            Enumeration metricNames = keys();
			
			while (metricNames.hasMoreElements()) {
                Metric metric = (Metric)
                    get((String) metricNames.nextElement());
                if (metric != null) {
                    int value = 0;
					int index = metric.getIndex();
                    // A snapshot taken before the array grew is shorter than newer indexes, so
                    // those metrics are reported as 0.
                    if (index < snapshot.length) value = snapshot[index];
                    properties.put(metric.getName(), String.valueOf(value));
                }
            }
        }

        return properties;
    }

    /**
     * Deletes the metric with a given name from this metrics container.
     *
     * @param name the name of the metric
     */
    public synchronized void deleteMetric(String name) {
        Metric metric = (Metric) remove(name);
        if (metric != null) {
            // a metric that takes the index later starts from zero
            metrics[metric.getIndex()] = 0;
            free.push(Integer.valueOf(metric.getIndex()));
        }
    }

	/**
	 * Swaps the live array with the caller's array. The caller gets back the old array holding the
	 * current values, and its own array becomes live with those values copied in. Passing the
	 * returned array back next time avoids an allocation.
	 */
	public int[] exchangeMetrics(int[] pArray) {
        int[] array = pArray;
        synchronized(this) {
            if (array == null || array.length < metrics.length) {
                array = new int[metrics.length];
            }
            System.arraycopy(metrics, 0, array, 0, metrics.length);
            int[] tmp = metrics;
            metrics = array;
			array = tmp;
        }
        return array;
    }
	
	public int findMetric(String name) {
		Metric metric = (Metric) resolveName(name);

        if ( metric != null ) {
			return metric.getIndex();
        }
        else {
            return -1;
        }
	}
	
    public int[] getCCBuckets() {
        int[] bucket = new int[2];
        // Turns on bucket accumulation in updateMetric. Counts made before the first call are not
        // collected.
        ccFlag = true;

		// The lookup runs while rqIndex is 0 or -1, the mark of a metric not created yet, which no
		// real index matches.
		if (rqIndex <= 0) {
			rqIndex = findMetric("jcp.handledRq");
			msIndex = findMetric("jcp.handledMs");
		}
		
        // Each call returns the requests and milliseconds handled since the previous call, then
        // starts new totals, under the lock updateMetric adds to them with.
        synchronized (this) {
            bucket[0] = ccBucket[0];
            bucket[1] = ccBucket[1];
            ccBucket[0] = 0; ccBucket[1] = 0;
        }
        return bucket;
    }
	
	public int getMetric(int index) {
		return metrics[index];
	}
	
    /**
     * Get a snapshot of values for all of the metrics in this container.
     * The timestamp of the snapshot can be retrieved by calling
     * 'getSnapshotTime()'.
     *
     * @return an array with the values of the metrics, indexed by metric id
     */
    public int[] getSnapshot() {
        return getSnapshot(false);
    }

    /**
     * Get a snapshot of values for all of the metrics in this container.
     * The timestamp of the snapshot can be retrieved by calling
     * 'getSnapshotTime()'.
     *
     * @param reset if true then all metrics set to reset=true will
     * be automatically reset
     * @return an array with the values of the metrics, indexed by metric id
     */
    public int[] getSnapshot(boolean reset) {
        // Memory is stored in kilobytes, e.g. 4194304 bytes >> 10 gives 4096.
        setMetric(freeMemoryMetric, (int)(rt.freeMemory() >> 10));
        setMetric(totalMemoryMetric, (int)(rt.totalMemory() >> 10));
		
		// Copying under the lock gives a view of all values taken at one moment.
		final int[] snapshot = new int[metrics.length];
        
        synchronized (this) {
			// metrics only grows, so it holds at least snapshot.length values
			System.arraycopy(metrics, 0, snapshot, 0, snapshot.length);
        }

        if (reset) {
            synchronized(history) {
                /* save the metric to the history */
                MetricsSnapshot item =
                    new MetricsSnapshot(lastSnapshotTime, snapshot);

                history.insertElementAt(item, 0);
                trimHistory();
            }

            /* reset metrics that are set to auto-reset */
            lastSnapshotTime = System.currentTimeMillis();
            Enumeration metricNames = keys();

            while (metricNames.hasMoreElements()) {
                Metric metric = (Metric)
                    get((String) metricNames.nextElement());
                if (metric != null && metric.isReset()) {
				    int index = metric.getIndex();
					// Subtracting the snapshotted value, rather than setting zero, keeps any
					// increments made after the copy was taken.
					updateMetric(index, -snapshot[index]);
                }
            }

            return snapshot;
        }
        else {
            return snapshot;
        }
    }

    /**
     * Return the history of metrics. The number of snapshot contained within
     * the history can be set by calling 'setSnapshotHistorySize()'.
     *
     * @return a vector of 'MetricSnapshot' objects sorted from newest to oldest
     */
    public java.util.Vector getSnapshotHistory() {
        synchronized(history) {
            // Returns a copy, so callers can iterate while snapshots are added. The int arrays
            // inside are shared.
            return (Vector) history.clone();
        }
    }

    /**
     * Get the time of the last snapshot.
     *
     * @return a long integer
     */
    public long getSnapshotTime() {
        return lastSnapshotTime;
    }

    /**
     * Indicates if a metric is resetable or not.
     *
     * @param name the name of the metric
     * @return true if the metric is set to automatically reset itself when
     * the 'getSnapshot(true)' method is called, false otherwise
     */
    public boolean isReset(String name) {
        boolean ret = false;
        Metric metric = (Metric) get(name);
            
        if (metric != null) {
            ret = metric.isReset();
        }

        return ret;
    }

    /**
     * Sets a metric.
     *
     * @param index the id of the metric
     * @param val the new value of the metric
     */
    public void setMetric(int index, int val) {
		metrics[index] = val;
    }

    /**
     * Sets the maximum number of metric snapshots that will be stored.
     *
     * @param count the number of snapshots
     */
    public void setSnapshotHistorySize(int count) {
        // Negative counts are ignored, and 0 empties the history.
        if (count >= 0) {
            synchronized(history) {
                maxHistorySize = count;
                trimHistory();
            }
        }
    }

    /** 
     * If the history contains any exess snapshots, remove the oldest ones.
     * Synchronization lock on history object needs to be obtained before
     * this method is called.
     */
    protected void trimHistory() {
        // Newest snapshots are at index 0, so removing from the end drops the oldest.
        while(history.size() > maxHistorySize) {
            history.removeElementAt(history.size() - 1);
        }
    }
	
	
    /**
     * Updates a metric.
     *
     * @param index the id of the metric
     * @param delta a delta value to add to the current value of the metric
     * @return the new value of the metric
     */
	public synchronized int updateMetric(int index, int delta) {
		// accumulate handled requests and milliseconds into the buckets
		if (ccFlag && delta > 0 && (index == rqIndex || index == msIndex)) {			
            // Only positive deltas count, so the subtractions made by getSnapshot(true) never
            // reduce the buckets.
            if (index == rqIndex) {
                ccBucket[0] += delta;
            }
            else {
                ccBucket[1] += delta;
			}
		}

		// The metric itself is updated for every delta, positive or negative; the buckets are
		// extra.
		metrics[index] += delta;
		
		return metrics[index];
    }
}
