/*
 * A servlet that speaks a binary protocol over HTTP. The request body is a Java serialization
 * stream holding an int command and its arguments. The reply is a serialized stream that starts
 * with an int status: 0 followed by the result, or 1 followed by an error message. Table names are
 * mapped by init to class names, and getTable turns them into table objects. Requests for column
 * info and for rows are passed on to that table object.
 */
package cydarex.jrun.naming.server;

import cydarex.jrun.naming.jdbc.NameSpaceConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NameSpaceServer extends HttpServlet implements NameSpaceConstants {
    Hashtable tableClass = new Hashtable ();
    Hashtable tables = new Hashtable ();

    protected Vector getColumnInfo (String table) throws Exception {
	return getTable (table).getColumnInfo();
    }

    /**
     * Checks the tables map first. Otherwise it loads the class registered for the name with this
     * servlet's class loader and creates it with its no-arg constructor. Names with no entry in
     * either map raise an exception, which service reports as an error reply.
     */
    protected NameSpaceServerTable getTable (String table) throws Exception {
	NameSpaceServerTable r = (NameSpaceServerTable) tables.get (table);

	if (r == null) {
	    String cls = (String) tableClass.get (table);
	    if (cls == null)
		throw new Exception ("No table " + table);
	    
	    ClassLoader cl = getClass().getClassLoader();
	    r = (NameSpaceServerTable) cl.loadClass (cls).newInstance();
	}
	
	return r;
    }


    /**
     * Registers the two table names, "metrics" and "system", that getTable can create.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	tableClass.put ("metrics", "cydarex.jrun.naming.server.NameSpaceServerMetrics");
	tableClass.put ("system", "cydarex.jrun.naming.server.NameSpaceServerSystem");
    }
    

    protected Vector read (String table, Vector columns) throws Exception {
	return getTable (table).read (columns);
    }

    
    /**
     * The reply is sent as one buffered block so that the content length is known before any bytes
     * are written.
     */
    protected void send (HttpServletResponse response, byte b[]) throws IOException, ServletException {
	response.setContentLength (b.length);
	DataOutputStream out = new DataOutputStream (response.getOutputStream());
	out.write (b, 0, b.length);
	out.close();
    }


    /**
     * The error reply is status 1 followed by the message in UTF form, matching the success layout
     * of status 0 followed by data.
     */
    protected void sendException (HttpServletResponse response, String msg) throws IOException, ServletException {
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	ObjectOutputStream out = new ObjectOutputStream(bout);
	out.writeInt (1);
	out.writeUTF (msg);
	out.flush();
	send (response, bout.toByteArray());
    }
    

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

	try {
	    // Deserialization is limited to Vector, Object[] and String. Object[] is needed because
	    // Vector writes its element array. Any other class raises InvalidClassException, which the
	    // catch below turns into an error reply.
	    ObjectInputStream in = new ObjectInputStream(request.getInputStream()) {
		    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName();
			if (!name.equals("java.util.Vector")
			    && !name.equals("[Ljava.lang.Object;")
			    && !name.equals("java.lang.String"))
			    throw new InvalidClassException(name, "Unexpected class in request");
			return super.resolveClass(desc);
		    }
		};

	    response.setContentType ("application/octet-stream");
	    // The success reply goes into memory first, so that a failure part way through sends only
	    // the error reply.
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    ObjectOutputStream out = new ObjectOutputStream(bout);

	    out.writeInt (0);		// Success

	    int command = in.readInt();
	    switch (command) {
	    case 2:		// column info of a table
		String tt = in.readUTF();
		out.writeObject (getColumnInfo (tt));
		break;
	    case 3:		// rows of a table
		tt = in.readUTF ();
		Vector columns = (Vector) in.readObject();
		out.writeObject (read (tt, columns));
		break;
	    // Command 1 replies with status 0 followed by the int 1.
	    case 1:
		out.writeInt (1);
		break;
	    // sendException writes a complete reply itself, so bout is cleared to stop the status-0
	    // buffer from also being sent.
	    default:
		sendException(response, "Unknown command: " + command);
		bout = null;
		break;
	    }

	    if (bout != null) {
		out.flush();
		send (response, bout.toByteArray ());
	    }
	}
	catch (Exception e) {
	    sendException(response, e.getMessage());
	}
    }
}
