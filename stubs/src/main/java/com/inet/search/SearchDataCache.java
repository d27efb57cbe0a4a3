// Stand-in for the host's search engine (data source of an index): only the members the help plugin calls.
package com.inet.search;

import java.util.Map;

/**
 * The entries an index is built from: the ids, and for each id one value per tag name.
 *
 * @param <ID> the id type of the entries
 */
public interface SearchDataCache<ID> extends Iterable<ID> {

    /**
     * @param id an id of this cache
     * @return the values of the entry by tag name
     */
    Map<String, Object> getCacheEntry( Object id );

    /**
     * @param listener told when entries change
     */
    void addChangeListener( SearchDataCacheChangeListener<ID> listener );

    /**
     * @param listener a listener added before
     */
    void removeChangeListener( SearchDataCacheChangeListener<ID> listener );
}
