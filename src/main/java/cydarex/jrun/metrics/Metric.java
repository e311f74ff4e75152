/*
 * Names one slot in a metrics manager: the object keeps only the name, slot index and auto-reset
 * flag, while the value lives in the manager's storage, so each value getter, setter and update
 * passes the index to the manager.
 */
package cydarex.jrun.metrics;

import cydarex.jrun.MetricsManager;

/**
 * A metric has a name and a value.
 */
class Metric
{
    private String name;
	private int index;
    private MetricsManager mm;
    private boolean reset;

    Metric(MetricsManager mm, String name, int index,
           boolean reset) {
        this.name  = name;
		this.index = index;
        this.mm    = mm;
        this.reset = reset;
    }

	public int getIndex() {
        return index;
	}
	
    public String getName() {
        return this.name;
    }

    public int getValue() {
        return mm.getMetric(index);
    }

	public boolean isReset() {
		return reset;
	}
	
    public void setValue(int val) {
        mm.setMetric(index, val);
    }
	
	public int updateValue(int val) {
		return mm.updateMetric(index, val);
	}
}
