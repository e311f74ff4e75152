/*
 * Stores each session as one row of a configured table, with a key column and a binary data
 * column, over a single JDBC connection. init must run first: it reads the settings, loads the
 * driver, opens the connection and prepares the select, delete and insert statements. store,
 * retrieve and remove then reuse those statements. Settings that init does not recognize are
 * passed to the driver as connection properties. destroy closes the statements and the connection.
 */
package cydarex.jrun.session;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class provides JDBC-based persistence for sessions. 
 *
 */
public class JDBCSessionStorage implements SessionStorage {
    String driver;
    String url;
    String user;
    String password;
    /**
     * Non-null only when unrecognized settings remained after init; connect then passes these,
     * with user and password added back, instead of separate credentials.
     */
    Properties connectionProps;
    Connection connection;
    String table;
    String idPrefix;
    String idColumn;
    String dataColumn;
    /**
     * Slots in statements for each prepared statement.
     */
    final int QUERY = 0;
    final int DELETE = 1;
    final int INSERT = 2;
        
    /**
     * Filled by prepareAll for the current connection and cleared by close.
     */
    PreparedStatement statements[];
    
    /**
     * Closes every prepared statement and then the connection, ignoring failures, and nulls them
     * so a later connect starts fresh.
     */
    protected void close() {
        for (int i = 0; i < statements.length; i++) {
            if (statements[i] != null) {
                try {
                    statements[i].close();
                } catch (Exception e) {}
                statements[i] = null;
            }
        }
        
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {}
            connection = null;
        }
    }
    
    protected void connect() throws IOException {
        // Drops any existing connection first; its statements are closed and cleared with it, so
        // prepareAll must follow.
        close();
        try {
            // Picks the DriverManager overload: extra properties if present, otherwise URL with
            // credentials when a user is set, otherwise the URL alone.
            if (connectionProps == null) {
                if (user == null) {
                    connection = DriverManager.getConnection(url);
                } else {
                    connection = DriverManager.getConnection(url,user,password);
                }
            } else {
                connection = DriverManager.getConnection(url,connectionProps);
            }
        } catch (Exception e) {
            throw new IOException(RB.getString(this,"JDBCSessionStorage.ErrorConnecting", driver, url, e.getMessage()));
        }
    }

    /**
     * Reads the key and removes it from props, so whatever remains after init is the set of
     * unrecognized settings. A missing required key throws, and a missing optional key returns
     * null.
     */
    protected String consume(Properties props, String key, boolean required) throws IOException {
        String value = props.getProperty(key);
        if (value != null) {
            props.remove(key);
        } else if (required) {
            throw new IOException(RB.getString(this,"JDBCSessionStorage.MissingProperty", key));            
        }
        return value;
    }

    public void destroy() {
        close();
    }
    
    /**
     * With idPrefix "app1-" and id "abc", the key is "app1-abc".
     */
    protected String getKey(String sessionID) {
        if (idPrefix != null) {
            return idPrefix + sessionID;
        } else {
            return sessionID;
        }
    }
    
    public void init(OrderedProperties props) throws IOException {
        // Works on a copy so that consume's removals leave the caller's properties unchanged.
        Properties copy = new Properties();
        for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            copy.put(key, props.get(key));
        }
        // "class" is dropped so that it never reaches the driver as a connection property.
        consume(copy, "class", false);
        driver = consume(copy, "JDBCDriver", true);
        url = consume(copy, "JDBCConnectionURL", true);
        table = consume(copy, "JDBCSessionTable", true);
        idColumn = consume(copy, "JDBCSessionIDColumn", true);
        dataColumn = consume(copy, "JDBCSessionDataColumn", true);
        user = consume(copy, "user", false);
        password = consume(copy, "password", false);
        idPrefix = consume(copy, "JDBCSessionIDPrefix", false);
        try {
            // Loads the driver class by name and instantiates it; a failure aborts init before any
            // connection is attempted.
            Class c = Class.forName(driver);
            c.newInstance();
        } catch (Exception e) {
            throw new IOException(RB.getString(this,"JDBCSessionStorage.ErrorLoadingDriver", driver, e.getMessage()));
        }
        // If even one unrecognized key is left, it is sent to the driver together with user and
        // password.
        if (copy.size() > 0) {
            if (user != null) {
                copy.put("user", user);
            }
            if (password != null) {
                copy.put("password", password);
            }
            connectionProps = copy;
        } else {
            connectionProps = null;
        }
        statements = new PreparedStatement[4];
        // connect must come before prepareAll, because prepare uses the connection.
        connect();
        prepareAll();
    }
    
    protected PreparedStatement prepare(String statement) throws IOException {
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(statement);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return stmt;
    }

    
    protected void prepareAll() throws IOException {
        // With table "sessions", idColumn "id" and dataColumn "data", this is "select data from
        // sessions where id = ?".
        statements[QUERY] = prepare(
                new StringBuffer("select ").append(dataColumn).append(" from ").append(table)
                .append(" where ").append(idColumn).append(" = ?").toString());
        statements[DELETE] = prepare(
                new StringBuffer("delete from ").append(table)
                .append(" where ").append(idColumn).append(" = ?").toString());                
                
        statements[INSERT] = prepare(
                new StringBuffer("insert into ").append(table).append(" (")
                .append(idColumn).append(",").append(dataColumn).append(") values(?,?)").toString());
    }
    
    public void remove(String sessionID) throws IOException {
        try {
            // Deletes by the prefixed key; if no row matches, that is not an error.
            statements[DELETE].setString(1,getKey(sessionID));
            statements[DELETE].execute();
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public InputStream retrieve(String sessionID) throws IOException {
        ResultSet rs = null;
        InputStream input = null;
        try {
            statements[QUERY].setString(1,getKey(sessionID));
            rs = statements[QUERY].executeQuery();
            // Only the first matching row is used, and its data is read fully into memory. When no
            // row matches, null is returned.
            if (rs.next()) {
                byte[] data = rs.getBytes(1);
                input = new ByteArrayInputStream(data);
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {}
            }
        }
        return input;
    }
    
    public void store(String sessionID, InputStream data, int size) throws IOException {
        // Deleting first makes the insert replace any existing row instead of adding a second row
        // for the key.
        remove(sessionID);
        try {
            statements[INSERT].setString(1, getKey(sessionID));
            statements[INSERT].setBinaryStream(2, data, size);
            statements[INSERT].execute();
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }
}
