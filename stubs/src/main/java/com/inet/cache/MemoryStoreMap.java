// Stand-in for the host's com.inet.cache.MemoryStoreMap: only the members the help plugin calls.
package com.inet.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map in memory whose entries expire a given time after they were put (or, with refresh on access, after they were
 * last read). Expired entries are dropped when met.
 * @param <K> key type
 * @param <V> value type
 */
public class MemoryStoreMap<K, V> {

    private final long timeoutMillis;

    private final boolean refreshOnAccess;

    private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();

    private static class Entry<V> {
        final V value;

        volatile long expires;

        Entry( V value, long expires ) {
            this.value = value;
            this.expires = expires;
        }
    }

    /**
     * @param timeoutSeconds life time of an entry in seconds
     * @param refreshOnAccess whether reading an entry restarts its life time
     */
    public MemoryStoreMap( int timeoutSeconds, boolean refreshOnAccess ) {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.refreshOnAccess = refreshOnAccess;
    }

    /**
     * @param key the key
     * @return the value, null if absent or expired
     */
    public V get( Object key ) {
        Entry<V> e = map.get( key );
        if( e == null ) {
            return null;
        }
        long now = System.currentTimeMillis();
        if( e.expires < now ) {
            map.remove( key, e );
            return null;
        }
        if( refreshOnAccess ) {
            e.expires = now + timeoutMillis;
        }
        return e.value;
    }

    /**
     * @param key the key
     * @param value the value (null removes)
     * @return the previous live value, or null
     */
    public V put( K key, V value ) {
        V old = get( key );
        if( value == null ) {
            map.remove( key );
        } else {
            map.put( key, new Entry<>( value, System.currentTimeMillis() + timeoutMillis ) );
        }
        return old;
    }

    /**
     * @param key the key
     * @return the removed live value, or null
     */
    public V remove( Object key ) {
        V old = get( key );
        map.remove( key );
        return old;
    }

    /** @param key the key
     * @return whether a live value is present */
    public boolean containsKey( Object key ) {
        return get( key ) != null;
    }

    /** Removes all entries. */
    public void clear() {
        map.clear();
    }

    /** @return the number of live entries */
    public int size() {
        long now = System.currentTimeMillis();
        for( Iterator<Entry<V>> it = map.values().iterator(); it.hasNext(); ) {
            if( it.next().expires < now ) {
                it.remove();
            }
        }
        return map.size();
    }
}
