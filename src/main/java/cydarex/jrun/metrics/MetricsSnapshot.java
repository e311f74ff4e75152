/*
 * Pairs a timestamp with metric values indexed by metric id; toString writes the time, a space,
 * then comma-separated values, so time 5 with {3,0,7} gives "5 3,0,7".
 */
package cydarex.jrun.metrics;

public class MetricsSnapshot   {
      
    long time;
	int[] metrics;
    
    
    public MetricsSnapshot(long time, int[] metrics) {
        this.time = time;
        this.metrics = metrics;
    }

    public int[] getSnapshot() {
        return metrics;
    }
    
    public long getSnapshotTime() {
        return time;
    }

    public String toString() {
        /* <time> <VALUE>[,<VALUE>]* */
        String out = time + " ";
		for (int i=0; i < metrics.length; i++ ) {
			if ( i > 0) out += ",";
            out += metrics[i];
        }

        return out;
    }
}
