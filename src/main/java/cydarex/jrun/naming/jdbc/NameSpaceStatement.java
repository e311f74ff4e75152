package cydarex.jrun.naming.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * JDBC statement that only runs SELECT against the name space. Batches are refused, and results
 * are read-only and forward-only.
 */
public class NameSpaceStatement implements Statement {
    Connection connection;
    NameSpaceClient client;
    ResultSet lastResultSet;

    public NameSpaceStatement(Connection c, NameSpaceClient client) {
	this.connection = c;
	this.client = client;
    }


    public void addBatch(String sql) throws SQLException {
	throw notSupported();
    }


    public void cancel() throws SQLException {
    }


    public void clearBatch() throws SQLException {
	throw notSupported();
    }


    public void clearWarnings() throws SQLException {
    }


    public void close() throws SQLException {
    }

    
    /**
     * Always reports a result set, which the caller then takes once through getResultSet.
     */
    public boolean execute(String sql) throws SQLException {
	lastResultSet = executeQuery(sql);
	return true;
    }

    
    public int[] executeBatch() throws SQLException {
	throw notSupported();
    }

    
    /**
     * Empty text or a first word other than select fails with SQLException. The select is
     * validated before any rows are read.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
	String parsed[] = NameSpaceUtil.parseSQL(sql.trim());

	if (parsed.length == 0 || !parsed[0].equalsIgnoreCase("select"))
	    throw new SQLException ("Malformed SQL statement: " + sql);
	
	NameSpaceSelect select = new NameSpaceSelect (client, parsed);
	select.validate();
	
	NameSpaceResultSet r = select.read();
	// A direct executeQuery leaves nothing pending for getResultSet; execute stores the result
	// itself afterwards.
	lastResultSet = null;
	return r;
    }


    /**
     * Runs the text as a query and drops its rows, so only a select is accepted. The count
     * returned is always 0.
     */
    public int executeUpdate(String sql) throws SQLException {
	executeQuery(sql);
	return 0;
    }
    

    public Connection getConnection() throws SQLException {
	return connection;
    }
    
    
    public int getFetchDirection() throws SQLException {
	return ResultSet.FETCH_FORWARD;
    }
    

    public int getFetchSize() throws SQLException {
	return -1;
    }
    
    
    public int getMaxFieldSize() throws SQLException {
	return 0;
    }
    

    public int getMaxRows() throws SQLException {
	return 0;
    }

    
    public boolean getMoreResults() throws SQLException {
	return false;
    }
    
    
    public int getQueryTimeout() throws SQLException {
	return 0;
    }

    
    /**
     * Hands the pending result out once; a second call returns null.
     */
    public ResultSet getResultSet() throws SQLException {
	ResultSet r = lastResultSet;
	lastResultSet = null;
	return r;
    }

    
    public int getResultSetConcurrency() throws SQLException {
	return ResultSet.CONCUR_READ_ONLY;
    }
    

    public int getResultSetType() throws SQLException {
	return ResultSet.TYPE_FORWARD_ONLY;
    }
    

    /**
     * -1 tells JDBC callers there is no update count.
     */
    public int getUpdateCount() throws SQLException {
	return -1;
    }

    
    public SQLWarning getWarnings() throws SQLException {
	return null;
    }
    

    /**
     * Returns rather than throws, so callers write throw notSupported().
     */
    protected SQLException notSupported() throws SQLException {
	return new SQLException ("Not supported");
    }
    

    public void setCursorName(String name) throws SQLException {
    }

    
    public void setEscapeProcessing(boolean enable) throws SQLException {
    }

    
    /**
     * Only forward fetching is accepted; any other direction throws.
     */
    public void setFetchDirection(int direction) throws SQLException {
	if (direction != ResultSet.FETCH_FORWARD)
	    throw notSupported();
    }

    
    public void setFetchSize(int rows) throws SQLException {
    }

    
    public void setMaxFieldSize(int max) throws SQLException {
    }

    
    public void setMaxRows(int max) throws SQLException {
    }

    
    public void setQueryTimeout(int seconds) throws SQLException {
    }
    
}
