/*
 * A DataSource that opens a new JDBC connection through DriverManager on each request and keeps
 * none for reuse. The constructor stores the driver class name, URL and property set, checks
 * whether the properties hold anything besides user and password, and then loads the driver. If
 * loading fails, driver becomes null and both getConnection methods throw. Deserializing runs the
 * same driver load again, because the log writer is transient.
 */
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

import javax.sql.DataSource;

public class NonPooledDataSource implements DataSource, Serializable {

	protected String driver = null;
	protected String url = null;

	protected Properties prop;
	/**
	 * True when prop has any key other than user and password, so connections get the whole
	 * property set. For example, {user, password, ssl} gives true.
	 */
	protected boolean otherExists;
	protected transient PrintWriter writer = null;

	public NonPooledDataSource(String driver, String url, Properties prop) {
		this.driver = driver;
		this.url = url;
		this.prop = prop;
		// prop must not be null; a null set throws here.
		Enumeration e = prop.keys();
		otherExists=false;
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			if (!("user".equals(name)) && !("password".equals(name)) ) {
				otherExists=true;
			}
		}

		init();
	}

	public Connection getConnection() throws SQLException {
		if (null == driver)
			throw new SQLException(RB.getString(this, "NonPooledDataSource.error.jdbc_driver"));

		if (otherExists) {
			return DriverManager.getConnection(url, prop);
		}
		else {
			return DriverManager.getConnection(url, prop.getProperty("user"), prop.getProperty("password"));
		}
	}

	public Connection getConnection(String user, String password) throws SQLException {
		if (null == driver)
			throw new SQLException(RB.getString(this, "NonPooledDataSource.error.jdbc_driver"));

		if (otherExists) {
			// Works on a clone so that the caller's credentials replace the configured ones
			// without changing the shared prop.
			Properties prop2 = (Properties)prop.clone();
			prop2.put("user",user);
			prop2.put("password",password);
			return DriverManager.getConnection(url, prop2);
		}
		else {
			return DriverManager.getConnection(url, user, password);
		}
	}

	public PrintWriter getLogWriter() throws SQLException {
		return writer;
	}

	public int getLoginTimeout() throws SQLException {
		// The login timeout belongs to DriverManager, so it applies to every driver in the JVM.
		return DriverManager.getLoginTimeout();
	}

	private void init() {
		try {
			Class.forName(driver).newInstance();
		} catch(Exception e) {
			// A null driver makes the source unusable until a later init loads the class.
			driver = null;
		}
		writer = null;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Loads the driver again in the receiving JVM and resets the writer.
		init();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.writer = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		DriverManager.setLoginTimeout(seconds);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (writer != null)
			writer.flush();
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
