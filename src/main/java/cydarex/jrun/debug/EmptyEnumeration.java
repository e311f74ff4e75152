/*
 * Shared enumeration with no elements: hasMoreElements always returns false, nextElement always
 * throws NoSuchElementException, and callers get the single instance from instance().
 */
package cydarex.jrun.debug;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class EmptyEnumeration implements Enumeration {
  private static Enumeration instance = new EmptyEnumeration();

  private EmptyEnumeration() {
  }

  public boolean hasMoreElements() {
    return false;
  }

  public static Enumeration instance() {
    return instance;
  }

  public Object nextElement() {
    throw new NoSuchElementException();
  }
}
