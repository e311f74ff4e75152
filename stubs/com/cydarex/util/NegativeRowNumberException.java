// STAND-IN for the maker's record set library, which cannot be had: written from the
// calls of com.cydarex.jrun.cfx.CFServletInvoker alone.
package com.cydarex.util;

public class NegativeRowNumberException extends Exception
{
  public NegativeRowNumberException(String message)
  {
    super(message);
  }
}
