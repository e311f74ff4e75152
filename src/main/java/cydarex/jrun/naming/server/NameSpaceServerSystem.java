/*
 * Serves the system properties, looked up once in the global name space when the table is built,
 * as a two-column table. getColumnInfo builds the name and value column descriptions on its first
 * call and caches them. read walks every property name and makes one row per property, filling the
 * requested columns in the order given.
 */
package cydarex.jrun.naming.server;

import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.naming.jdbc.NameSpaceColumn;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The "system" table: a row for each system property bound at
 * /system/properties, with the columns name and value.
 */
public class NameSpaceServerSystem implements NameSpaceServerTable {
    Properties properties;
    Vector columns;

    public NameSpaceServerSystem() throws Exception {
	properties = (Properties) GlobalNameSpace.getNameSpace().resolveName("/system/properties");
	// The constructor fails when nothing is bound at that path, so read never meets a null
	// properties object.
	if (properties == null)
	    throw new Exception ("Missing system properties");
    }

    public Vector getColumnInfo() {
	if (columns == null) {
	    columns = new Vector ();
	    String names[] = { "name", "value" };
	    for (int ix = 0; ix < names.length; ix++) {
		NameSpaceColumn col = new NameSpaceColumn();
		col.name = names[ix];
		col.alias = names[ix];
		col.type = Types.VARCHAR;
		col.typeName = "VARCHAR";
		col.displaySize = 40;
		columns.addElement (col);
	    }
	}
	return columns;
    }

    public Vector read (Vector columns) throws Exception {
	Vector r = new Vector ();
	for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
	    String name = (String) e.nextElement();
	    Vector row = new Vector ();
	    for (int ix = 0; ix < columns.size(); ix++)
		row.addElement ("name".equals(columns.elementAt(ix)) ? name : properties.getProperty(name));
	    r.addElement (row);
	}
	return r;
    }
}
