/*
 * Wraps a real JDBC connection so that a pool can hand it out as both the Connection and its
 * PooledConnection. getConnection returns the proxy itself, so application code that closes it
 * reaches close here. close marks the proxy closed once and calls connectionClosed on each
 * registered ConnectionEventListener; the real connection stays open. Every other Connection
 * method passes straight to the wrapped connection. The pool links proxies through next and prev,
 * and this class only stores user, password and timestamp.
 */
package cydarex.jrun.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection: it hands every call on to the real connection, except
 * close, which tells the listeners (the pool) so that the connection is used
 * again. The pool keeps its proxies in chains through next and prev.
 */
public class ConnectionProxy implements Connection, PooledConnection
{
  /**
   * The real connection: every delegated call goes to it, and close here never reaches it.
   */
  Connection con;
  String user;
  String password;
  /**
   * Not set in this class; package access lets other classes of the pool set it, as with next and
   * prev below.
   */
  long timestamp;
  /**
   * Set by close and never cleared in this class, so a second close sends no event.
   */
  boolean closed;
  ConnectionProxy next;
  ConnectionProxy prev;
  /**
   * The listeners told on close, in the order they were added. Vector synchronizes each add and
   * remove.
   */
  private Vector listeners = new Vector();

  public ConnectionProxy(Connection con, String user, String password)
  {
    this.con = con;
    this.user = user;
    this.password = password;
  }

  /**
   * Gives the connection back to the pool.
   */
  public void close() throws SQLException
  {
    // A repeated close returns at once, so listeners are told at most once while closed stays set.
    if (closed) return;
    closed = true;
    ConnectionEvent event = new ConnectionEvent(this);
    // The listeners are copied to an array first, so a listener that removes itself inside
    // connectionClosed does not disturb the loop.
    Object[] all = listeners.toArray();
    // Every listener gets the same event, whose source is this proxy. A listener that throws a
    // runtime exception stops the ones after it.
    for (int i = 0; i < all.length; i++) ((ConnectionEventListener) all[i]).connectionClosed(event);
  }

  public Connection getConnection() throws SQLException
  {
    // The proxy is its own connection: callers get this object, so their close calls come back to
    // close above rather than closing the real one.
    return this;
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    // A listener added twice is kept twice and told twice on close.
    listeners.addElement(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    // Removes only the first occurrence of a listener that was added more than once.
    listeners.removeElement(listener);
  }

  /**
   * Statement listeners are not kept, so no statement event is ever sent.
   */
  public void addStatementEventListener(StatementEventListener listener)
  {
  }

  public void removeStatementEventListener(StatementEventListener listener)
  {
  }

  // The rest is the real connection's.

  public java.sql.Statement createStatement() throws SQLException
  {
    // From here on each method passes its arguments to the wrapped connection and returns its
    // result, or throws its exception, unchanged. None of them looks at closed.
    return con.createStatement();
  }

  public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws SQLException
  {
    return con.prepareStatement(a0);
  }

  public java.sql.CallableStatement prepareCall(java.lang.String a0) throws SQLException
  {
    return con.prepareCall(a0);
  }

  public java.lang.String nativeSQL(java.lang.String a0) throws SQLException
  {
    return con.nativeSQL(a0);
  }

  public void setAutoCommit(boolean a0) throws SQLException
  {
    con.setAutoCommit(a0);
  }

  public boolean getAutoCommit() throws SQLException
  {
    return con.getAutoCommit();
  }

  public void commit() throws SQLException
  {
    con.commit();
  }

  public void rollback() throws SQLException
  {
    con.rollback();
  }

  public boolean isClosed() throws SQLException
  {
    // Reports the real connection's state, not the proxy's closed flag. After close here it stays
    // false, since the real connection is left open.
    return con.isClosed();
  }

  public java.sql.DatabaseMetaData getMetaData() throws SQLException
  {
    return con.getMetaData();
  }

  public void setReadOnly(boolean a0) throws SQLException
  {
    con.setReadOnly(a0);
  }

  public boolean isReadOnly() throws SQLException
  {
    return con.isReadOnly();
  }

  public void setCatalog(java.lang.String a0) throws SQLException
  {
    con.setCatalog(a0);
  }

  public java.lang.String getCatalog() throws SQLException
  {
    return con.getCatalog();
  }

  public void setTransactionIsolation(int a0) throws SQLException
  {
    con.setTransactionIsolation(a0);
  }

  public int getTransactionIsolation() throws SQLException
  {
    return con.getTransactionIsolation();
  }

  public java.sql.SQLWarning getWarnings() throws SQLException
  {
    return con.getWarnings();
  }

  public void clearWarnings() throws SQLException
  {
    con.clearWarnings();
  }

  public java.sql.Statement createStatement(int a0, int a1) throws SQLException
  {
    return con.createStatement(a0, a1);
  }

  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws SQLException
  {
    return con.prepareStatement(a0, a1, a2);
  }

  public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws SQLException
  {
    return con.prepareCall(a0, a1, a2);
  }

  public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws SQLException
  {
    return con.getTypeMap();
  }

  public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws SQLException
  {
    con.setTypeMap(a0);
  }

  public void setHoldability(int a0) throws SQLException
  {
    con.setHoldability(a0);
  }

  public int getHoldability() throws SQLException
  {
    return con.getHoldability();
  }

  public java.sql.Savepoint setSavepoint() throws SQLException
  {
    return con.setSavepoint();
  }

  public java.sql.Savepoint setSavepoint(java.lang.String a0) throws SQLException
  {
    return con.setSavepoint(a0);
  }

  public void rollback(java.sql.Savepoint a0) throws SQLException
  {
    con.rollback(a0);
  }

  public void releaseSavepoint(java.sql.Savepoint a0) throws SQLException
  {
    con.releaseSavepoint(a0);
  }

  public java.sql.Statement createStatement(int a0, int a1, int a2) throws SQLException
  {
    return con.createStatement(a0, a1, a2);
  }

  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws SQLException
  {
    return con.prepareStatement(a0, a1, a2, a3);
  }

  public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws SQLException
  {
    return con.prepareCall(a0, a1, a2, a3);
  }

  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws SQLException
  {
    return con.prepareStatement(a0, a1);
  }

  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws SQLException
  {
    return con.prepareStatement(a0, a1);
  }

  public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws SQLException
  {
    return con.prepareStatement(a0, a1);
  }

  public java.sql.Clob createClob() throws SQLException
  {
    return con.createClob();
  }

  public java.sql.Blob createBlob() throws SQLException
  {
    return con.createBlob();
  }

  public java.sql.NClob createNClob() throws SQLException
  {
    return con.createNClob();
  }

  public java.sql.SQLXML createSQLXML() throws SQLException
  {
    return con.createSQLXML();
  }

  public boolean isValid(int a0) throws SQLException
  {
    return con.isValid(a0);
  }

  public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException
  {
    con.setClientInfo(a0, a1);
  }

  public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException
  {
    con.setClientInfo(a0);
  }

  public java.lang.String getClientInfo(java.lang.String a0) throws SQLException
  {
    return con.getClientInfo(a0);
  }

  public java.util.Properties getClientInfo() throws SQLException
  {
    return con.getClientInfo();
  }

  public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws SQLException
  {
    return con.createArrayOf(a0, a1);
  }

  public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws SQLException
  {
    return con.createStruct(a0, a1);
  }

  public void setSchema(java.lang.String a0) throws SQLException
  {
    con.setSchema(a0);
  }

  public java.lang.String getSchema() throws SQLException
  {
    return con.getSchema();
  }

  /**
   * abort goes to the real connection directly and tells no listener; only close above sends
   * events.
   */
  public void abort(java.util.concurrent.Executor a0) throws SQLException
  {
    con.abort(a0);
  }

  public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException
  {
    con.setNetworkTimeout(a0, a1);
  }

  public int getNetworkTimeout() throws SQLException
  {
    return con.getNetworkTimeout();
  }

  /**
   * unwrap and isWrapperFor answer for the real connection, not for this proxy class.
   */
  public <T> T unwrap(java.lang.Class<T> a0) throws SQLException
  {
    return con.unwrap(a0);
  }

  public boolean isWrapperFor(java.lang.Class<?> a0) throws SQLException
  {
    return con.isWrapperFor(a0);
  }
}
