package app.support2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map with max capacity. The entries are removed in insertion order (oldest inserted first) once the
 * specified capacity is exceeded.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private final int capacity;

    /**
     * The map keeps adding entries until its size exceeds capacity.
     *
     * @param capacity Maximum number of entries kept in the map.
     */
    public LruMap(int capacity) {
        this.capacity = capacity;
    }

    /**
     * LinkedHashMap calls this after each insertion; returning true drops the eldest entry, so
     * size stays at most capacity.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> ojb) {
        return size() > capacity;
    }

}
