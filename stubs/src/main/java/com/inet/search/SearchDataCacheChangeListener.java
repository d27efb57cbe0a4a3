// Stand-in for the host's search engine (change listener of a data cache): only the members the help plugin calls.
package com.inet.search;

/**
 * Listener for changes of a {@link SearchDataCache}; the help caches never change, so no event is defined.
 *
 * @param <ID> the id type of the entries
 */
public interface SearchDataCacheChangeListener<ID> {
}
