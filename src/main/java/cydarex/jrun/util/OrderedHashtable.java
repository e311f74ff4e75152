package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that keeps its keys in the order they were put, and gives its
 * values by position as well as by key.
 *
 */
public class OrderedHashtable
  extends Hashtable
{
  private Vector order = new Vector();

  public synchronized Object put(Object key, Object value)
  {
    Object old = super.put(key, value);
    if (old == null) order.addElement(key);
    return old;
  }

  public synchronized Object remove(Object key)
  {
    Object old = super.remove(key);
    if (old != null) order.removeElement(key);
    return old;
  }

  public synchronized void clear()
  {
    super.clear();
    order.removeAllElements();
  }

  /**
   * Returns the value put <var>index</var>-th among those still here.
   */
  public synchronized Object get(int index)
  {
    return get(order.elementAt(index));
  }

  public synchronized Enumeration keys()
  {
    return ((Vector)order.clone()).elements();
  }

  public synchronized Enumeration elements()
  {
    Vector v = new Vector(order.size());
    for (int i = 0; i < order.size(); i++) v.addElement(get(order.elementAt(i)));
    return v.elements();
  }
}
