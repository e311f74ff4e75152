/*
 * Sends each request as one HTTP POST carrying a Java object stream and reads the reply from the
 * response body. call writes the command int, then the table name and the column list when they
 * are given. The reply starts with a status int, followed by either the error message or the
 * result.
 */
package cydarex.jrun.naming.jdbc;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Talks to a name space server at a URL: each call is one POST of an
 * object stream, answered by a status and the result.
 */
public class NameSpaceClient implements NameSpaceConstants {
    String url;

    public NameSpaceClient(String url) {
	this.url = url;
    }

    public void ping() throws SQLException {
	call(PING, null, null);
    }

    public Vector getColumnInfo(String table) throws SQLException {
	return (Vector) call(COLUMN_INFO, table, null);
    }

    public Vector read(String table, Vector columns) throws SQLException {
	return (Vector) call(READ, table, columns);
    }

    protected Object call(int command, String table, Vector columns) throws SQLException {
	try {
	    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
	    c.setDoOutput(true);
	    c.setRequestMethod("POST");
	    c.setRequestProperty("Content-Type", "application/octet-stream");
	    ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
	    out.writeInt(command);
	    if (table != null) out.writeUTF(table);
	    if (columns != null) out.writeObject(columns);
	    // Closing the output sends the request body; only then is the response read.
	    out.close();
	    ObjectInputStream in = new ObjectInputStream(c.getInputStream());
	    try {
		if (in.readInt() != STATUS_OK) throw new SQLException(in.readUTF());
		// PING's result is a bare int, boxed here; the other commands answer with one serialized
		// object, which the caller casts to a Vector.
		return command == PING ? Integer.valueOf(in.readInt()) : in.readObject();
	    } finally {
		in.close();
	    }
	} catch (SQLException e) {
	    throw e;
	} catch (Exception e) {
	    // SQLExceptions, including those built from the server's error message, pass through
	    // unchanged. Any other failure, such as I/O or an unknown class in the reply, becomes an
	    // SQLException carrying its toString.
	    throw new SQLException(e.toString());
	}
    }
}
