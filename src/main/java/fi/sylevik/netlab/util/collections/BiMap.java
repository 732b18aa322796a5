package fi.sylevik.netlab.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map: each key has one value and each value one key. Not synchronized.
 */
public class BiMap<K, V> {
    private final Map<K, V> values = new HashMap<K, V>();
    private final Map<V, K> keys = new HashMap<V, K>();

    public boolean containsKey(K key) {
        return values.containsKey(key);
    }

    /**
     * Maps key to value, dropping any earlier mapping of either.
     */
    public void put(K key, V value) {
        removeKey(key);
        K oldKey = keys.remove(value);
        if (oldKey != null) {
            values.remove(oldKey);
        }
        values.put(key, value);
        keys.put(value, key);
    }

    public V getValue(K key) {
        return values.get(key);
    }

    public void removeKey(K key) {
        V value = values.remove(key);
        if (value != null) {
            keys.remove(value);
        }
    }
}
