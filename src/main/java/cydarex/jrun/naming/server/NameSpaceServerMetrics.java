/*
 * Presents server metrics as a table. The MetricsManager is looked up at "/metrics" when the
 * object is built, and the column list is built once from it. read returns one row for the current
 * snapshot, then one row for each history snapshot. The caller's column names choose the values in
 * each row.
 */
package cydarex.jrun.naming.server;

import cydarex.jrun.MetricsManager;
import cydarex.jrun.metrics.MetricsSnapshot;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.naming.jdbc.NameSpaceColumn;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class NameSpaceServerMetrics implements NameSpaceServerTable {
    MetricsManager metricsManager;
    /**
     * Both caches are filled on first use and then reused for as long as this object lives.
     */
    Vector columns = null;
    Hashtable columnsByName = null;

    public NameSpaceServerMetrics() throws Exception {
	this.metricsManager = (MetricsManager) GlobalNameSpace.getNameSpace().resolveName("/metrics");
	if (metricsManager == null)
	    throw new Exception ("Missing MetricsManager");
    }

    
    public Vector getColumnInfo() {
	if (columns == null) {
	    columns = new Vector ();
	    String names[] = { "jcp.bytesIn", "jcp.bytesOut", "jcp.handledRq", "jcp.handledMs", "jcp.listenTh", "jcp.delayTh", "jcp.idleTh", "jcp.busyTh", "jcp.totalTh", "jcp.delayRq", "jcp.droppedRq", "jcp.delayMs", "web.bytesIn", "web.bytesOut", "web.handledRq", "web.handledMs", "web.listenTh", "web.delayTh", "web.idleTh", "web.busyTh", "web.totalTh", "web.delayRq", "web.droppedRq", "web.delayMs", "sessions", "sessionsInMem", "freeMemory", "totalMemory" };

	    for (int ix = 0; ix < names.length; ix++) {
		// A negative index means the manager does not track this name, so no column is made for
		// it. info keeps the index into the snapshot value array.
		int metric = metricsManager.findMetric (names[ix]);
		if (metric < 0)
		    continue;

		NameSpaceColumn col = new NameSpaceColumn();
		col.alias = names[ix];
		col.type = Types.INTEGER;
		col.typeName = "INTEGER";
		col.displaySize = 10;
		col.info = new Integer (metric);
		col.precision = 10;
		col.signed = false;

		// The column name swaps dots for dashes while alias keeps the dotted form, so
		// "jcp.bytesIn" is looked up as "jcp-bytesIn".
		col.name = names[ix].replace ('.', '-');
		columns.addElement (col);
	    }

	    // startTime is always the last column. It has no info, and getRow fills it from the
	    // snapshot time.
	    NameSpaceColumn col = new NameSpaceColumn();
	    col.name = "startTime";
	    col.alias = col.name;
	    col.type = Types.TIMESTAMP;
	    col.typeName = "TIMESTAMP";
	    col.displaySize = 20;
	    columns.addElement (col);
	}
	return columns;
    }
    


    protected Hashtable getColumnInfoByName () {
	if (columnsByName == null) {
	    Vector columns = getColumnInfo ();
	    columnsByName = new Hashtable();
	    for (int ix = 0; ix < columns.size(); ix++) {
		NameSpaceColumn col = (NameSpaceColumn) columns.elementAt(ix);
		columnsByName.put (col.name, col);
	    }
	}
	return columnsByName;
    }


    /**
     * Builds one value for each requested name, in the order asked. For example, ["jcp-bytesIn",
     * "startTime", "foo"] gives [values[i], Timestamp(time), null], where i is the metric index.
     * Unknown names give null, so the row stays as wide as the request.
     */
    protected Vector getRow (Vector columns, Hashtable columnsByName, int values[], long time) {
	Vector r = new Vector ();

	for (int ix = 0; ix < columns.size(); ix++) {
	    Object value = null;

	    NameSpaceColumn col = (NameSpaceColumn)
		columnsByName.get ((String) columns.elementAt(ix));
	    
	    if (col != null && col.info != null) {
		int ix2 = ((Integer) col.info).intValue();
		value = new Integer (values[ix2]);
	    }
	    else if (col != null && col.alias.equals("startTime")) {
		value = new Timestamp (time);
	    }

	    r.addElement (value);
	}

	return r;
    }


    public Vector read (Vector columns) throws Exception {
	Vector r = new Vector ();
	Hashtable byName = getColumnInfoByName ();

	// The first row is the current snapshot. The loop below adds the history snapshots in the
	// order the manager's vector holds them.
	r.addElement (getRow (columns, byName,
			      metricsManager.getSnapshot(),
			      metricsManager.getSnapshotTime()));

	Vector history = metricsManager.getSnapshotHistory ();

	for (int ix = 0; ix < history.size(); ix++) {
	    MetricsSnapshot snap = (MetricsSnapshot) history.elementAt(ix);

	    r.addElement (getRow (columns, byName,
				  snap.getSnapshot(),
				  snap.getSnapshotTime()));
	}
	
	return r;
    }
    
}
