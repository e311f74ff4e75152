// STAND-IN for the maker's record set library, which cannot be had: written from the
// calls of com.cydarex.jrun.cfx.CFServletInvoker alone.
package com.cydarex.util;

/**
 * A table of named columns and numbered rows.
 */
public interface RecordSet
{
  public int getColumnCount();

  public int getRowCount();

  public String[] getColumnNames();

  public Object getField(int row, int column) throws InvalidRowIndexException, InvalidColumnIndexException;
}
