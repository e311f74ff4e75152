package cydarex.jrun.sql;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Idle connections sit in the doubly linked "in" chain and handed-out ones in "out". Expired or
 * closed idle ones move to junk until cleanup closes them. As a listener, closing a proxy returns
 * it to "in".
 */
public class PooledDataSource implements ConnectionPoolDataSource, DataSource, Serializable, ConnectionEventListener {

	protected String driver = null;
	protected String url = null;

	protected Properties prop;
	protected String user;
	protected String password;
	protected int timeout, interval;
	protected boolean otherExists;
	/**
	 * Pool clock: set in init and advanced only through setTime. Ages are measured against it, not
	 * the wall clock.
	 */
	protected transient long current = 0L;
	protected transient Vector junk = null;
	protected transient ConnectionProxy in = null;
	protected transient ConnectionProxy out = null;
	protected transient PrintWriter writer = null;

	private boolean is_done = false;

	public PooledDataSource(String driver, String url, Properties prop, int timeout, int interval) {
		this.driver = driver;
		this.url = url;
		this.prop = prop;
		Enumeration e = prop.keys();
		otherExists=false;
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			if ("user".equals(name)) {
				user = prop.getProperty("user");
			}
			else if ("password".equals(name)) {
				password = prop.getProperty("password");
			}
			else {
				otherExists=true;
			}
		}
		// Seconds become milliseconds: a timeout of 300 becomes 300000.
		this.timeout = timeout*1000;
		this.interval = interval*1000;

		init();
	}

    /**
     * Provides a wrapper for the comparison of two user names and two passwords.  Returns false
     * if any of the parameters are null.  Returns true if user names and passwords are all equal pairwise.
     *
     * @param user1 A database user name
     * @param password1 A database password for <i>user1</i>
     * @param user2 A database user name
     * @param password2 A database password for <i>user2</i>
     * @return True if all parameters are non-null and both user names and both passwords are equal; false o/w
     */
	private boolean authenticate(String user1, String password1, String user2, String password2) {
		if (user1 == null || password1 == null || user2 == null || password2 == null) return false;
		if (!user1.equals(user2) || !password1.equals(password2)) return false;
		return true;
	}

	protected void cleanup() {
		int i, j = junk.size();
		ConnectionProxy cp;

		for (i = 0; i < j; i++) {
			// Always takes the head, so the j elements present at entry are all removed and
			// closed.
			cp = (ConnectionProxy)junk.elementAt(0);
			junk.removeElementAt(0);
			try {
				cp.con.close();
			} catch (Exception e) { }
		}
	}

	public void connectionClosed(ConnectionEvent e) {
		ConnectionProxy cp = (ConnectionProxy)e.getSource();
		// Removed here because getPooledConnection adds it again on each hand-out, which keeps one
		// registration per use.
		cp.removeConnectionEventListener(this);
		recycle(cp);
	}

	public synchronized void connectionErrorOccurred(ConnectionEvent e) {
		if (writer != null)
			writer.println(e.getSQLException().getMessage());
		// A failed connection is unlinked like a closed one, then taken off the head of the idle
		// chain into junk, which cleanup closes, so it is never handed out again.
		connectionClosed(e);
		ConnectionProxy cp = (ConnectionProxy)e.getSource();
		in = cp.next;
		if (in != null) in.prev = null;
		cp.next = null;
		junk.addElement(cp);
	}

	/**
	 * Closes junk, idle and handed-out connections. junk is null afterwards, so the pool is
	 * unusable; isDone reports this.
	 */
	public synchronized void done() {
		int j = junk.size();
		ConnectionProxy cp;

		for (int i = 0; i < j; i++) {
			cp = (ConnectionProxy)junk.elementAt(i);
			try {
				cp.con.close();
			} catch (Exception e) { }
		}

		for (ConnectionProxy p = in; p != null; p = p.next) {
			try {
				p.con.close();
			} catch (Exception e) { }
		}

		for (ConnectionProxy p = out; p != null; p = p.next) {
			try {
				p.con.close();
			} catch (Exception e) { }
		}

		in = null;
		out = null;
		junk = null;
		is_done = true;
	}

	protected void finalize() {
		done();
	}

	public Connection getConnection() throws SQLException {
		return getConnection(user, password);
	}

	public Connection getConnection(String user, String password) throws SQLException {
		return (Connection)getPooledConnection(user, password);
	}

    /**
     * Gets a connection from the pool of connections or, if one is not available, creates a new one.
     * Returns the connection to the caller and marks it as "in use."
     *
     * @param un A database user name
     * @param pw A database password for user <i>un</i>
     * @return A ConnectionProxy for a connection to the database (existing or new, as appropriate)
     * @exception SQLException If the database refuses to grant access to the requested user
     */
	protected synchronized ConnectionProxy getConnectionProxy(String un, String pw) throws SQLException {
		ConnectionProxy p;

		// Missing credentials become "" so they can still match stored entries in authenticate.
		if (null == un) un = "";
		if (null == pw) pw = "";

		for (p = in; p != null; p = p.next) {
			// Stale or closed entries are unlinked but keep their own next link, so the loop
			// continues from them.
			if ((current - p.timestamp) > timeout || !(validate(p))) {
				// this is a holding pattern: to be closed later
				if (in == p) in = in.next;
				if (p.prev != null) p.prev.next = p.next;
				if (p.next != null) p.next.prev = p.prev;
				junk.addElement(p);
				continue;
			}
			// A match moves from the head of "in" to the head of "out", with closed cleared.
			if (authenticate(un, pw, p.user, p.password)) {
				if (in == p) in = in.next;
				if (p.prev != null) p.prev.next = p.next;
				if (p.next != null) p.next.prev = p.prev;
				p.prev = null;
				p.next = null;
				p.closed = false;
				if (out != null) {
					out.prev = p;
					p.next = out;
				}
				out = p;
				return p;
			}
		}

		if (otherExists) {
			// The shared prop is overwritten only briefly; the method is synchronized, so no other
			// request sees these values.
			prop.put("user",un);
			prop.put("password",pw);
			p = new ConnectionProxy(DriverManager.getConnection(url, prop), un, pw);
			// restore the configured credentials; a missing one is removed again
			if (user != null) prop.put("user",user);
			else prop.remove("user");
			if (password != null) prop.put("password",password);
			else prop.remove("password");
		}
		else {
			p = new ConnectionProxy(DriverManager.getConnection(url, un, pw), un, pw);
		}
		// A new connection goes straight to the head of "out".
		if (out != null) {
			out.prev = p;
			p.next = out;
		}
		out = p;

		return p;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return writer;
	}

	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(user, password);
	}

    /**
     * Retrieve a connection proxy, notify it about the listener, and returns it
     *
     * @param user A database user name
     * @param password A database password for <i>user</i>
     * @return The connection proxy
     * @exception SQLException If no connection to the database can be obtained
     */
	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		if (null == driver) throw new SQLException(RB.getString(this, "PooledDataSource.error.jdbc_driver"));
		ConnectionProxy p = getConnectionProxy(user, password);
		p.addConnectionEventListener(this);
		return p;
	}

    /**
     * Initializes this particular connection pool data source.  Instantiates a new instance of a driver
     * necessary to retrieve connections and starts a daemon thread for monitoring the pool of connections.
     */
	private void init() {
		try {
			Class.forName(driver).newInstance();
		} catch(Exception e) {
			driver = null;
		}
		junk = new Vector();
		writer = null;
		current = System.currentTimeMillis();
		// Every init starts its own daemon monitor, including after deserialization; as a daemon
		// it never keeps the JVM alive.
		Thread t = new PoolMonitor(this);
		t.setDaemon(true);
		t.start();
	}

    protected boolean isDone() { return is_done; }

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		init();
	}

    /**
     * Removes a proxy connection from the "out" chain and adds it to the "in" chain
     *
     * @param p - The ConnectionProxy to recycle
     */
	protected synchronized void recycle(ConnectionProxy p) {

		// Unlinks p from "out". The timestamp uses the pool clock, so age counts from the return.
		if (p.prev != null) p.prev.next = p.next;
		if (p.next != null) p.next.prev = p.prev;
		if (out == p) out = out.next;

		p.prev = null;
		p.next = null;
		p.timestamp = current;

		if (in != null) {
			in.prev = p;
			p.next = in;
		}
		in = p;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.writer = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		DriverManager.setLoginTimeout(seconds);
	}

	protected synchronized void setTime(long current) {
		this.current = current;
	}

    /**
     * Returns true if <i>p</i> is not closed or returns false if <i>p</i> is closed.
     *
     * @param p A connection proxy to verify
     * @return True if <i>p</i> is not closed; false if <i>p</i> is closed
     */
	private boolean validate(ConnectionProxy p) {
		try {
			// A connection whose isClosed throws counts as closed.
			return !(p.con.isClosed());
		} catch (SQLException e) { }
		return false;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (writer != null) writer.flush();
		// State is written before done(), so the copy keeps the old is_done, while this pool is
		// closed and marked done.
		done();
	}

	// The methods that later versions of CommonDataSource and Wrapper add. This source logs through
	// its own writer, not java.util.logging, and wraps nothing but itself.

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this)) return this;
		throw new SQLException(iface.getName());
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}
}
