/*
 * Presents the rows that the name space server sent as a JDBC ResultSet. rows is a Vector of rows,
 * each a Vector of values in the order of the NameSpaceColumn list. next moves a cursor that
 * starts before the first row. getObject reads a value of the current row by 1-based column and
 * records whether it was null; the supported typed getters build on it, and findColumn turns a
 * name into an index for the by-name forms. getMetaData answers from the column list through a
 * dynamic proxy, and close only sets the flag that isClosed reports.
 */
package cydarex.jrun.naming.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Vector;

/**
 * A forward-only, read-only ResultSet over the rows the name space server
 * sent; its metadata comes from the columns. What such a result set cannot
 * do, such as updates and scrolling, is not supported.
 */
public class NameSpaceResultSet implements java.sql.ResultSet
{
  /**
   * NameSpaceColumn entries; their order fixes the column numbers, which callers give 1-based.
   */
  Vector columns;
  /**
   * Each element is a Vector holding one value per column, in column order.
   */
  Vector rows;
  /**
   * -1 places the cursor before the first row; next advances it, and getObject reads the row it
   * points at.
   */
  int rowIndex = -1;
  /**
   * Set by each getObject, and so by every getter built on it, to whether the value read was null.
   */
  boolean wasNull;
  /**
   * Only close sets it and only isClosed reads it; reading still works after close.
   */
  boolean closed;

  public NameSpaceResultSet(Vector columns, Vector rows)
  {
    // The vectors are kept, not copied, so later changes to them show through.
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * The columns' metadata; what a column does not tell answers as for a
   * plain read-only column.
   */
  private java.sql.ResultSetMetaData metaData()
  {
    // Each call builds a new proxy whose handler reads columns when asked, so each answer reflects
    // the column list at the time of that query.
    return (java.sql.ResultSetMetaData) java.lang.reflect.Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] { java.sql.ResultSetMetaData.class },
      new java.lang.reflect.InvocationHandler() {
        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws SQLException {
          String name = m.getName();
          if (name.equals("getColumnCount")) return Integer.valueOf(columns.size());
          // Apart from getColumnCount, a method must take an Integer column as its first argument,
          // or it is refused as unsupported.
          if (args == null || !(args[0] instanceof Integer)) throw new SQLFeatureNotSupportedException(name);
          int ix = ((Integer) args[0]).intValue();
          // Column numbers are checked before lookup: with three columns, both 0 and 4 give "No
          // column".
          if (ix < 1 || ix > columns.size()) throw new SQLException("No column " + ix);
          NameSpaceColumn col = (NameSpaceColumn) columns.elementAt(ix - 1);
          if (name.equals("getColumnName")) return col.name;
          if (name.equals("getColumnLabel")) return col.alias;
          if (name.equals("getColumnType")) return Integer.valueOf(col.type);
          if (name.equals("getColumnTypeName")) return col.typeName;
          if (name.equals("getColumnDisplaySize")) return Integer.valueOf(col.displaySize);
          if (name.equals("getPrecision")) return Integer.valueOf(col.precision);
          if (name.equals("isSigned")) return Boolean.valueOf(col.signed);
          if (name.equals("isReadOnly")) return Boolean.TRUE;
          // Methods not named above get neutral answers by return type: false for boolean ones, 0
          // for int ones and an empty string for the rest.
          if (m.getReturnType() == boolean.class) return Boolean.FALSE;
          if (m.getReturnType() == int.class) return Integer.valueOf(0);
          return "";
        }
      });
  }

  public boolean next() throws SQLException
  {
    // The index moves even past the end. With two rows, calls return true, true and then false,
    // and the cursor then stays out of range, so getObject fails.
    rowIndex++;
    return rowIndex < rows.size();
  }

  public void close() throws SQLException
  {
    closed = true;
  }

  public boolean wasNull() throws SQLException
  {
    // Reports on the most recent getObject, whether it was called directly or through getString,
    // getInt, getLong, getDouble or getTimestamp; it is false before any read.
    return wasNull;
  }

  public java.lang.String getString(int a0) throws SQLException
  {
    Object value = getObject(a0);
    // A null value stays null, and anything else is given by its toString, so numbers and dates
    // come back in Java's own format.
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(int a0) throws SQLException
  {
    // getBoolean, getByte, getShort and getFloat are refused in both forms; getObject, getString,
    // getInt, getLong and getDouble are the readers to use.
    throw new SQLFeatureNotSupportedException("getBoolean");
  }

  public byte getByte(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getByte");
  }

  public short getShort(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getShort");
  }

  public int getInt(int a0) throws SQLException
  {
    // Goes through getDouble and narrows: 3.9 gives 3, -3.9 gives -3, the string "42" gives 42 and
    // null gives 0. Values beyond the int range clamp to its bounds.
    return (int) getDouble(a0);
  }

  public long getLong(int a0) throws SQLException
  {
    Object value = getObject(a0);
    // Numbers give their longValue, so 3.9 gives 3. Other values are parsed with Long.parseLong,
    // where text such as "3.9" throws NumberFormatException rather than SQLException. Null gives
    // 0, with wasNull set.
    return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
  }

  public float getFloat(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getFloat");
  }

  public double getDouble(int a0) throws SQLException
  {
    Object value = getObject(a0);
    // Follows the same rules as getLong but parses with Double.parseDouble, so "3.9" reads as 3.9;
    // text that is not a number throws NumberFormatException.
    return value == null ? 0 : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
  }

  public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException
  {
    // Decimal, binary, date and time readers are refused; a value of such a type can still be had
    // through getObject and a cast.
    throw new SQLFeatureNotSupportedException("getBigDecimal");
  }

  public byte[] getBytes(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBytes");
  }

  public java.sql.Date getDate(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getDate");
  }

  public java.sql.Time getTime(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getTime");
  }

  public java.sql.Timestamp getTimestamp(int a0) throws SQLException
  {
    // Casts rather than converts: null stays null, and a value of any other type throws
    // ClassCastException.
    return (java.sql.Timestamp) getObject(a0);
  }

  public java.io.InputStream getAsciiStream(int a0) throws SQLException
  {
    // No stream reader is supported, in either index or name form.
    throw new SQLFeatureNotSupportedException("getAsciiStream");
  }

  public java.io.InputStream getUnicodeStream(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getUnicodeStream");
  }

  public java.io.InputStream getBinaryStream(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBinaryStream");
  }

  public java.lang.String getString(java.lang.String a0) throws SQLException
  {
    // The by-name getters map the name through findColumn and then behave as the index forms, so
    // an unknown name fails there with "No column" before any row check.
    return getString(findColumn(a0));
  }

  public boolean getBoolean(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBoolean");
  }

  public byte getByte(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getByte");
  }

  public short getShort(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getShort");
  }

  public int getInt(java.lang.String a0) throws SQLException
  {
    return getInt(findColumn(a0));
  }

  public long getLong(java.lang.String a0) throws SQLException
  {
    return getLong(findColumn(a0));
  }

  public float getFloat(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getFloat");
  }

  public double getDouble(java.lang.String a0) throws SQLException
  {
    return getDouble(findColumn(a0));
  }

  public java.math.BigDecimal getBigDecimal(java.lang.String a0, int a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBigDecimal");
  }

  public byte[] getBytes(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBytes");
  }

  public java.sql.Date getDate(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getDate");
  }

  public java.sql.Time getTime(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getTime");
  }

  public java.sql.Timestamp getTimestamp(java.lang.String a0) throws SQLException
  {
    return getTimestamp(findColumn(a0));
  }

  public java.io.InputStream getAsciiStream(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getAsciiStream");
  }

  public java.io.InputStream getUnicodeStream(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getUnicodeStream");
  }

  public java.io.InputStream getBinaryStream(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBinaryStream");
  }

  public java.sql.SQLWarning getWarnings() throws SQLException
  {
    // No warnings are ever recorded, so this is always null and clearWarnings has nothing to
    // clear.
    return null;
  }

  public void clearWarnings() throws SQLException
  {
  }

  public java.lang.String getCursorName() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getCursorName");
  }

  public java.sql.ResultSetMetaData getMetaData() throws SQLException
  {
    return metaData();
  }

  public java.lang.Object getObject(int a0) throws SQLException
  {
    // The row is checked before the column, so before the first next or after the last row, any
    // column gives "No current row".
    if (rowIndex < 0 || rowIndex >= rows.size()) throw new SQLException("No current row");
    if (a0 < 1 || a0 > columns.size()) throw new SQLException("No column " + a0);
    // Column n is element n-1 of the row; a row shorter than the column list throws
    // ArrayIndexOutOfBoundsException here rather than SQLException.
    Object value = ((Vector) rows.elementAt(rowIndex)).elementAt(a0 - 1);
    // Recorded before returning, so wasNull reflects this read even when a caller converts the
    // value.
    wasNull = value == null;
    return value;
  }

  public java.lang.Object getObject(java.lang.String a0) throws SQLException
  {
    return getObject(findColumn(a0));
  }

  public int findColumn(java.lang.String a0) throws SQLException
  {
    // Matches on name ignoring case, never on alias, and the first match in column order wins:
    // with columns id and ID, "Id" gives 1.
    for (int i = 0; i < columns.size(); i++)
      if (((NameSpaceColumn) columns.elementAt(i)).name.equalsIgnoreCase(a0)) return i + 1;
    throw new SQLException("No column " + a0);
  }

  public java.io.Reader getCharacterStream(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getCharacterStream");
  }

  public java.io.Reader getCharacterStream(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getCharacterStream");
  }

  public java.math.BigDecimal getBigDecimal(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBigDecimal");
  }

  public java.math.BigDecimal getBigDecimal(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBigDecimal");
  }

  /**
   * Position tests and every cursor move except next are refused, since rowIndex only ever grows,
   * by one per next.
   */
  public boolean isBeforeFirst() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("isBeforeFirst");
  }

  public boolean isAfterLast() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("isAfterLast");
  }

  public boolean isFirst() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("isFirst");
  }

  public boolean isLast() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("isLast");
  }

  public void beforeFirst() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("beforeFirst");
  }

  public void afterLast() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("afterLast");
  }

  public boolean first() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("first");
  }

  public boolean last() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("last");
  }

  public int getRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getRow");
  }

  public boolean absolute(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("absolute");
  }

  public boolean relative(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("relative");
  }

  public boolean previous() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("previous");
  }

  public void setFetchDirection(int a0) throws SQLException
  {
    // The direction cannot be changed, while getFetchDirection reports FETCH_FORWARD to match
    // next's one-way cursor.
    throw new SQLFeatureNotSupportedException("setFetchDirection");
  }

  public int getFetchDirection() throws SQLException
  {
    return FETCH_FORWARD;
  }

  public void setFetchSize(int a0) throws SQLException
  {
    // Fetch size is refused both ways, since every row is already in the rows vector handed to the
    // constructor.
    throw new SQLFeatureNotSupportedException("setFetchSize");
  }

  public int getFetchSize() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getFetchSize");
  }

  public int getType() throws SQLException
  {
    // Type and concurrency report forward-only and read-only, matching the refused scrolling and
    // update methods.
    return TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() throws SQLException
  {
    return CONCUR_READ_ONLY;
  }

  public boolean rowUpdated() throws SQLException
  {
    // Row change queries are refused; nothing in this class ever changes rows.
    throw new SQLFeatureNotSupportedException("rowUpdated");
  }

  public boolean rowInserted() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("rowInserted");
  }

  public boolean rowDeleted() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("rowDeleted");
  }

  public void updateNull(int a0) throws SQLException
  {
    // Every update method below throws SQLFeatureNotSupportedException naming itself, as the set
    // is read-only and rows is only ever read.
    throw new SQLFeatureNotSupportedException("updateNull");
  }

  public void updateBoolean(int a0, boolean a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBoolean");
  }

  public void updateByte(int a0, byte a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateByte");
  }

  public void updateShort(int a0, short a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateShort");
  }

  public void updateInt(int a0, int a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateInt");
  }

  public void updateLong(int a0, long a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateLong");
  }

  public void updateFloat(int a0, float a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateFloat");
  }

  public void updateDouble(int a0, double a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateDouble");
  }

  public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBigDecimal");
  }

  public void updateString(int a0, java.lang.String a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateString");
  }

  public void updateBytes(int a0, byte[] a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBytes");
  }

  public void updateDate(int a0, java.sql.Date a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateDate");
  }

  public void updateTime(int a0, java.sql.Time a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateTime");
  }

  public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateTimestamp");
  }

  public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateAsciiStream");
  }

  public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBinaryStream");
  }

  public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateCharacterStream");
  }

  public void updateObject(int a0, java.lang.Object a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateObject");
  }

  public void updateObject(int a0, java.lang.Object a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateObject");
  }

  public void updateNull(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNull");
  }

  public void updateBoolean(java.lang.String a0, boolean a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBoolean");
  }

  public void updateByte(java.lang.String a0, byte a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateByte");
  }

  public void updateShort(java.lang.String a0, short a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateShort");
  }

  public void updateInt(java.lang.String a0, int a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateInt");
  }

  public void updateLong(java.lang.String a0, long a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateLong");
  }

  public void updateFloat(java.lang.String a0, float a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateFloat");
  }

  public void updateDouble(java.lang.String a0, double a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateDouble");
  }

  public void updateBigDecimal(java.lang.String a0, java.math.BigDecimal a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBigDecimal");
  }

  public void updateString(java.lang.String a0, java.lang.String a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateString");
  }

  public void updateBytes(java.lang.String a0, byte[] a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBytes");
  }

  public void updateDate(java.lang.String a0, java.sql.Date a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateDate");
  }

  public void updateTime(java.lang.String a0, java.sql.Time a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateTime");
  }

  public void updateTimestamp(java.lang.String a0, java.sql.Timestamp a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateTimestamp");
  }

  public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateAsciiStream");
  }

  public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBinaryStream");
  }

  public void updateCharacterStream(java.lang.String a0, java.io.Reader a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateCharacterStream");
  }

  public void updateObject(java.lang.String a0, java.lang.Object a1, int a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateObject");
  }

  public void updateObject(java.lang.String a0, java.lang.Object a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateObject");
  }

  /**
   * insertRow through moveToCurrentRow are refused as well, so there is no insert row to move to
   * or from.
   */
  public void insertRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("insertRow");
  }

  public void updateRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateRow");
  }

  public void deleteRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("deleteRow");
  }

  public void refreshRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("refreshRow");
  }

  public void cancelRowUpdates() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("cancelRowUpdates");
  }

  public void moveToInsertRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("moveToInsertRow");
  }

  public void moveToCurrentRow() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("moveToCurrentRow");
  }

  public java.sql.Statement getStatement() throws SQLException
  {
    // No Statement reference is kept, so there is none to return.
    throw new SQLFeatureNotSupportedException("getStatement");
  }

  public java.lang.Object getObject(int a0, java.util.Map<java.lang.String, java.lang.Class<?>> a1) throws SQLException
  {
    // The type-mapped and typed forms of getObject are refused in both index and name form; plain
    // getObject returns the value as the server sent it.
    throw new SQLFeatureNotSupportedException("getObject");
  }

  public java.sql.Ref getRef(int a0) throws SQLException
  {
    // Ref, Blob, Clob, Array, URL, RowId, NClob, SQLXML and national-character readers are all
    // refused.
    throw new SQLFeatureNotSupportedException("getRef");
  }

  public java.sql.Blob getBlob(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBlob");
  }

  public java.sql.Clob getClob(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getClob");
  }

  public java.sql.Array getArray(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getArray");
  }

  public java.lang.Object getObject(java.lang.String a0, java.util.Map<java.lang.String, java.lang.Class<?>> a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getObject");
  }

  public java.sql.Ref getRef(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getRef");
  }

  public java.sql.Blob getBlob(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBlob");
  }

  public java.sql.Clob getClob(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getClob");
  }

  public java.sql.Array getArray(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getArray");
  }

  public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException
  {
    // The date and time getters that take a Calendar are refused, including getTimestamp, whose
    // plain form casts the value.
    throw new SQLFeatureNotSupportedException("getDate");
  }

  public java.sql.Date getDate(java.lang.String a0, java.util.Calendar a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getDate");
  }

  public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getTime");
  }

  public java.sql.Time getTime(java.lang.String a0, java.util.Calendar a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getTime");
  }

  public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getTimestamp");
  }

  public java.sql.Timestamp getTimestamp(java.lang.String a0, java.util.Calendar a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getTimestamp");
  }

  public java.net.URL getURL(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getURL");
  }

  public java.net.URL getURL(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getURL");
  }

  public void updateRef(int a0, java.sql.Ref a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateRef");
  }

  public void updateRef(java.lang.String a0, java.sql.Ref a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateRef");
  }

  public void updateBlob(int a0, java.sql.Blob a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBlob");
  }

  public void updateBlob(java.lang.String a0, java.sql.Blob a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBlob");
  }

  public void updateClob(int a0, java.sql.Clob a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateClob");
  }

  public void updateClob(java.lang.String a0, java.sql.Clob a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateClob");
  }

  public void updateArray(int a0, java.sql.Array a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateArray");
  }

  public void updateArray(java.lang.String a0, java.sql.Array a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateArray");
  }

  public java.sql.RowId getRowId(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getRowId");
  }

  public java.sql.RowId getRowId(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getRowId");
  }

  public void updateRowId(int a0, java.sql.RowId a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateRowId");
  }

  public void updateRowId(java.lang.String a0, java.sql.RowId a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateRowId");
  }

  public int getHoldability() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getHoldability");
  }

  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  public void updateNString(int a0, java.lang.String a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNString");
  }

  public void updateNString(java.lang.String a0, java.lang.String a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNString");
  }

  public void updateNClob(int a0, java.sql.NClob a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNClob");
  }

  public void updateNClob(java.lang.String a0, java.sql.NClob a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNClob");
  }

  public java.sql.NClob getNClob(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getNClob");
  }

  public java.sql.NClob getNClob(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getNClob");
  }

  public java.sql.SQLXML getSQLXML(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getSQLXML");
  }

  public java.sql.SQLXML getSQLXML(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getSQLXML");
  }

  public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateSQLXML");
  }

  public void updateSQLXML(java.lang.String a0, java.sql.SQLXML a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateSQLXML");
  }

  public java.lang.String getNString(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getNString");
  }

  public java.lang.String getNString(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getNString");
  }

  public java.io.Reader getNCharacterStream(int a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getNCharacterStream");
  }

  public java.io.Reader getNCharacterStream(java.lang.String a0) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getNCharacterStream");
  }

  public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNCharacterStream");
  }

  public void updateNCharacterStream(java.lang.String a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNCharacterStream");
  }

  public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateAsciiStream");
  }

  public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBinaryStream");
  }

  public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateCharacterStream");
  }

  public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateAsciiStream");
  }

  public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBinaryStream");
  }

  public void updateCharacterStream(java.lang.String a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateCharacterStream");
  }

  public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBlob");
  }

  public void updateBlob(java.lang.String a0, java.io.InputStream a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBlob");
  }

  public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateClob");
  }

  public void updateClob(java.lang.String a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateClob");
  }

  public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNClob");
  }

  public void updateNClob(java.lang.String a0, java.io.Reader a1, long a2) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNClob");
  }

  public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNCharacterStream");
  }

  public void updateNCharacterStream(java.lang.String a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNCharacterStream");
  }

  public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateAsciiStream");
  }

  public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBinaryStream");
  }

  public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateCharacterStream");
  }

  public void updateAsciiStream(java.lang.String a0, java.io.InputStream a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateAsciiStream");
  }

  public void updateBinaryStream(java.lang.String a0, java.io.InputStream a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBinaryStream");
  }

  public void updateCharacterStream(java.lang.String a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateCharacterStream");
  }

  public void updateBlob(int a0, java.io.InputStream a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBlob");
  }

  public void updateBlob(java.lang.String a0, java.io.InputStream a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateBlob");
  }

  public void updateClob(int a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateClob");
  }

  public void updateClob(java.lang.String a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateClob");
  }

  public void updateNClob(int a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNClob");
  }

  public void updateNClob(java.lang.String a0, java.io.Reader a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("updateNClob");
  }

  public <T> T getObject(int a0, java.lang.Class<T> a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getObject");
  }

  public <T> T getObject(java.lang.String a0, java.lang.Class<T> a1) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getObject");
  }

  public <T> T unwrap(java.lang.Class<T> a0) throws SQLException
  {
    // The set wraps nothing: unwrap always throws, and isWrapperFor always answers false, whatever
    // class is asked for.
    throw new SQLException("Not a wrapper");
  }

  public boolean isWrapperFor(java.lang.Class<?> a0) throws SQLException
  {
    return false;
  }
}
