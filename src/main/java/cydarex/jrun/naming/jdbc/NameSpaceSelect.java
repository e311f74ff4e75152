/*
 * Holds a tokenized select statement and turns it into a result set in two steps: validate matches
 * the listed columns and the table name against the column info the client returns, filling
 * columns and columnNames, and read then asks the client for rows of those names. validate must
 * run before read, because read relies on the table and column lists that only validate sets.
 */
package cydarex.jrun.naming.jdbc;

import java.sql.SQLException;
import java.util.Vector;

/**
 * A parsed <code>select &lt;columns&gt;|* from &lt;table&gt;</code>.
 */
public class NameSpaceSelect {
    NameSpaceClient client;
    String parsed[];
    String table;
    Vector columnNames = new Vector();
    Vector columns = new Vector();

    public NameSpaceSelect(NameSpaceClient client, String parsed[]) {
	this.client = client;
	this.parsed = parsed;
    }

    /**
     * Checks the statement against the table's columns, which the server
     * gives; an unknown table or column is an SQLException.
     */
    public void validate() throws SQLException {
	Vector names = new Vector();
	int from = NameSpaceUtil.getList(parsed, 1, "from", names);
	if (from == -1 || from + 1 >= parsed.length || names.size() == 0)
	    throw new SQLException ("Malformed select: expected select <columns> from <table>");
	table = parsed[from + 1];
	Vector info = client.getColumnInfo(table);
	for (int ix = 0; ix < names.size(); ix++) {
	    String name = (String) names.elementAt(ix);
	    boolean found = false;
	    for (int c = 0; c < info.size(); c++) {
		NameSpaceColumn col = (NameSpaceColumn) info.elementAt(c);
		// A "*" matches every column of the table, so it adds all of them in the table's order,
		// and a name listed twice is added twice.
		if (name.equals("*") || name.equalsIgnoreCase(col.name)) {
		    columns.addElement(col);
		    columnNames.addElement(col.name);
		    found = true;
		}
	    }
	    if (!found)
		throw new SQLException ("No column " + name + " in table " + table);
	}
    }

    public NameSpaceResultSet read() throws SQLException {
	return new NameSpaceResultSet(columns, client.read(table, columnNames));
    }
}
