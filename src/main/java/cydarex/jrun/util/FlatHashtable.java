package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A Hashtable kept in two flat arrays with open addressing. Subclasses change
 * how keys match by overriding <code>find</code>; a removed entry leaves the
 * REMOVED marker in its key slot so that later keys are still found.
 *
 */
public class FlatHashtable
  extends Hashtable
{
  /** Marks the key slot of a removed entry. */
  protected static final Object REMOVED = new Object();

  protected Object[] keys;
  protected Object[] values;
  private int count;
  private int used;

  public FlatHashtable()
  {
    this(16);
  }

  public FlatHashtable(int capacity)
  {
    super(1);
    if (capacity < 4) capacity = 4;
    keys = new Object[capacity];
    values = new Object[capacity];
  }

  /**
   * Returns the slot that holds <var>key</var>, or the empty slot where it
   * would go.
   */
  protected synchronized int find(Object key)
  {
    if (key == null) throw new NullPointerException();
    int pos = (key.hashCode() & 0x7fffffff) % keys.length;
    for (int i = 0; i < keys.length; i++) {
      Object k = keys[pos];
      if (k == null || (k != REMOVED && (k == key || k.equals(key)))) return pos;
      pos = (pos + 1) % keys.length;
    }
    throw new IllegalStateException();
  }

  public synchronized Object get(Object key)
  {
    int pos = find(key);
    return keys[pos] == null ? null : values[pos];
  }

  public synchronized boolean containsKey(Object key)
  {
    return keys[find(key)] != null;
  }

  public synchronized Object put(Object key, Object value)
  {
    if (value == null) throw new NullPointerException();
    int pos = find(key);
    if (keys[pos] != null) {
      Object old = values[pos];
      values[pos] = value;
      return old;
    }
    keys[pos] = key;
    values[pos] = value;
    count++;
    if (++used * 4 >= keys.length * 3) rehash();
    return null;
  }

  public synchronized Object remove(Object key)
  {
    int pos = find(key);
    if (keys[pos] == null) return null;
    Object old = values[pos];
    keys[pos] = REMOVED;
    values[pos] = null;
    count--;
    return old;
  }

  protected synchronized void rehash()
  {
    Object[] oldKeys = keys;
    Object[] oldValues = values;
    int capacity = count * 4 < oldKeys.length ? oldKeys.length : oldKeys.length * 2;
    keys = new Object[capacity];
    values = new Object[capacity];
    count = 0;
    used = 0;
    for (int i = 0; i < oldKeys.length; i++) {
      if (oldKeys[i] != null && oldKeys[i] != REMOVED) put(oldKeys[i], oldValues[i]);
    }
  }

  public synchronized void clear()
  {
    keys = new Object[keys.length];
    values = new Object[values.length];
    count = 0;
    used = 0;
  }

  public synchronized int size()
  {
    return count;
  }

  public synchronized boolean isEmpty()
  {
    return count == 0;
  }

  public synchronized Enumeration keys()
  {
    return collect(keys).elements();
  }

  public synchronized Enumeration elements()
  {
    return collect(values).elements();
  }

  private Vector collect(Object[] from)
  {
    Vector v = new Vector(count);
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null && keys[i] != REMOVED) v.addElement(from[i]);
    }
    return v;
  }

  /** A copy of the entries as a plain Hashtable, for the collection views. */
  private synchronized Hashtable copy()
  {
    Hashtable h = new Hashtable();
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null && keys[i] != REMOVED) h.put(keys[i], values[i]);
    }
    return h;
  }

  public Set keySet()
  {
    return copy().keySet();
  }

  public Set entrySet()
  {
    return copy().entrySet();
  }

  public java.util.Collection values()
  {
    return copy().values();
  }
}
