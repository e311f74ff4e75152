// STAND-IN for the maker's record set library, which cannot be had: written from the
// calls of com.cydarex.jrun.cfx.CFServletInvoker alone.
package com.cydarex.util;

import java.util.Vector;

/**
 * A record set kept in memory; rows are numbered from 0.
 */
public class SimpleRecordSet implements RecordSet
{
  private Vector names = new Vector();
  private Vector rows = new Vector();

  public void addColumn(String name) throws DuplicateColumnNameException
  {
    if (names.contains(name)) throw new DuplicateColumnNameException(name);
    names.addElement(name);
    for (int i = 0; i < rows.size(); i++) ((Vector) rows.elementAt(i)).addElement(null);
  }

  public void addRows(int count) throws NegativeRowNumberException
  {
    if (count < 0) throw new NegativeRowNumberException(String.valueOf(count));
    for (int i = 0; i < count; i++) {
      Vector row = new Vector();
      row.setSize(names.size());
      rows.addElement(row);
    }
  }

  public Object getField(int row, int column) throws InvalidRowIndexException, InvalidColumnIndexException
  {
    return cells(row, column).elementAt(column);
  }

  public void setField(int row, int column, Object value) throws InvalidRowIndexException, InvalidColumnIndexException
  {
    cells(row, column).setElementAt(value, column);
  }

  private Vector cells(int row, int column) throws InvalidRowIndexException, InvalidColumnIndexException
  {
    if (row < 0 || row >= rows.size()) throw new InvalidRowIndexException(String.valueOf(row));
    if (column < 0 || column >= names.size()) throw new InvalidColumnIndexException(String.valueOf(column));
    return (Vector) rows.elementAt(row);
  }

  public int getColumnCount()
  {
    return names.size();
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public String[] getColumnNames()
  {
    String[] result = new String[names.size()];
    names.copyInto(result);
    return result;
  }

  /**
   * The column names and then each row, so equal contents give equal text.
   */
  public String toString()
  {
    return names.toString() + rows.toString();
  }
}
