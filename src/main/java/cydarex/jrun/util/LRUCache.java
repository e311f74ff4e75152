package cydarex.jrun.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most <var>capacity</var> entries that drops the least
 * recently used one when full. Values may be null; its methods are
 * synchronized.
 *
 */
public class LRUCache
{
  private LinkedHashMap map;

  public LRUCache(final int capacity)
  {
    map = new LinkedHashMap(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
      }
    };
  }

  public synchronized Object get(Object key)
  {
    return map.get(key);
  }

  public synchronized boolean containsKey(Object key)
  {
    return map.containsKey(key);
  }

  public synchronized Object put(Object key, Object value)
  {
    return map.put(key, value);
  }

  public synchronized Object remove(Object key)
  {
    return map.remove(key);
  }

  public synchronized int size()
  {
    return map.size();
  }

  /**
   * Returns <var>cache</var>: its methods are synchronized already.
   */
  public static LRUCache synchronizedCache(LRUCache cache)
  {
    return cache;
  }
}
