package cydarex.jrun.session;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The resident sessions' ids in order of use, least recently used first.
 * Each entry gets an id of its own, which the holder keeps to touch it.
 */
public class LRUTable {
    private LinkedHashMap entries;
    private int nextId;

    public LRUTable(int size) {
        entries = new LinkedHashMap(size);
    }

    /**
     * Adds <var>key</var> as the most recently used and returns its entry id.
     */
    public synchronized int add(Object key) {
        int id = nextId++;
        entries.put(Integer.valueOf(id), key);
        return id;
    }

    public synchronized void remove(int id) {
        entries.remove(Integer.valueOf(id));
    }

    /**
     * The id of the least recently used entry, or -1 when there is none.
     */
    public synchronized int getLRU() {
        Iterator i = entries.keySet().iterator();
        return i.hasNext() ? ((Integer)i.next()).intValue() : -1;
    }

    public synchronized Object getKey(int id) {
        return entries.get(Integer.valueOf(id));
    }

    public synchronized int size() {
        return entries.size();
    }

    /**
     * Makes the entry the most recently used.
     */
    public synchronized void touch(int id) {
        Object key = entries.remove(Integer.valueOf(id));
        if (key != null) entries.put(Integer.valueOf(id), key);
    }

    public synchronized void removeAll() {
        entries.clear();
    }
}
