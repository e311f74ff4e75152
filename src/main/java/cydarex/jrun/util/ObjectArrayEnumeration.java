/*
 * Hands out the array's elements in index order, one per nextElement call; the cursor only moves
 * forward, so each instance serves a single pass.
 */
package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration over an array of objects.
 *
 */
public class ObjectArrayEnumeration
  implements Enumeration
{
  private Object[] array;
  private int index;

  public ObjectArrayEnumeration()
  {
    this(new Object[0]);
  }

  public ObjectArrayEnumeration(Object[] array)
  {
    this.array = array;
  }

  public boolean hasMoreElements()
  {
    // A null array counts as empty.
    return array != null && index < array.length;
  }

  public Object nextElement()
  {
    if (!hasMoreElements()) throw new NoSuchElementException();
    return array[index++];
  }
}
