// STAND-IN for the maker's record set library, which cannot be had: written from the
// calls of com.cydarex.jrun.cfx.CFServletInvoker alone.
package com.cydarex.util;

public class DuplicateColumnNameException extends Exception
{
  public DuplicateColumnNameException(String message)
  {
    super(message);
  }
}
