package cydarex.jrun.servlet;

import cydarex.jrun.util.FlatHashtable;

/**
 * A FlatHashtable used as a cache: when it holds <var>maxSize</var>
 * entries it is emptied before the next one is put.
 *
 */
public class FlatCache
  extends FlatHashtable
{
  private int maxSize;

  public FlatCache()
  {
    this(500);
  }

  public FlatCache(int maxSize)
  {
    this.maxSize = maxSize;
  }

  public synchronized Object put(Object key, Object value)
  {
    if (size() >= maxSize && !containsKey(key)) clear();
    return super.put(key, value);
  }
}
