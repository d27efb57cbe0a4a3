// Stand-in for the host's search engine (an in-memory index): only the members the help plugin calls.
package com.inet.search.index;

import com.inet.search.SearchDataCache;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Index of the entries of a {@link SearchDataCache}: for every registered {@link SearchTag} the tokens of the
 * entries' values (split by the tag's tokenizer) and the entries holding each token. A search returns the entries
 * matching all conditions, ranked by the summed weights of the tags each condition matched in.
 *
 * @param <ID> the id type of the entries
 */
public class IndexSearchEngine<ID> implements SearchTagProvider {

    private final Map<String, SearchTag> tags = new LinkedHashMap<>();

    /** tag name → token → ids */
    private volatile Map<String, Map<String, Set<ID>>> index = new HashMap<>();

    private volatile boolean reindexRunning;

    /**
     * The host can keep an index on disk; the stand-in keeps it in memory and ignores the storage arguments.
     *
     * @param storage storage of a persistent index, null for memory
     * @param name name of a persistent index
     * @param persistent whether the index is kept on disk
     * @param idClass the id type
     * @param compressed whether a persistent index is compressed
     */
    public IndexSearchEngine( Object storage, Object name, boolean persistent, Class<ID> idClass, boolean compressed ) {
        // in memory only
    }

    /**
     * @param tag a field to index; values of the cache entries under its name are indexed
     * @throws IOException never in the stand-in
     */
    public void addTag( SearchTag tag ) throws IOException {
        tags.put( tag.getTag(), tag );
    }

    @Override
    public SearchTag getTag( String name ) {
        return tags.get( name );
    }

    /**
     * Indexes every entry of the cache; the stand-in does it in the calling thread.
     *
     * @param data the entries
     * @param threads number of worker threads of the host's indexer
     * @throws IOException never in the stand-in
     */
    public void setData( SearchDataCache<ID> data, int threads ) throws IOException {
        reindexRunning = true;
        try {
            Map<String, Map<String, Set<ID>>> newIndex = new HashMap<>();
            for( ID id : data ) {
                Map<String, Object> values;
                try {
                    values = data.getCacheEntry( id );
                } catch( RuntimeException e ) {
                    continue; // an unreadable entry is not indexed
                }
                for( SearchTag tag : tags.values() ) {
                    Object value = values.get( tag.getTag() );
                    if( value != null ) {
                        Map<String, Set<ID>> tokens = newIndex.computeIfAbsent( tag.getTag(), k -> new HashMap<>() );
                        for( String token : tag.getTokenizer().tokens( value.toString(), 1 ) ) {
                            tokens.computeIfAbsent( token, k -> new HashSet<>() ).add( id );
                        }
                    }
                }
            }
            index = newIndex;
        } finally {
            reindexRunning = false;
        }
    }

    /**
     * @return true while {@link #setData(SearchDataCache, int)} builds the index
     */
    public boolean isReindexRunning() {
        return reindexRunning;
    }

    /**
     * @param command the conditions, all of which must match
     * @return the matching entries, best first
     */
    public SearchResult<ID> search( SearchCommand command ) {
        AndSearchExpression all = new AndSearchExpression();
        all.addAll( command.getSearchExpression() );
        List<SearchResultEntry<ID>> entries = new ArrayList<>();
        evaluate( all ).forEach( ( id, score ) -> entries.add( new SearchResultEntry<>( id, score ) ) );
        Collections.sort( entries );
        return new SearchResult<>( entries, false );
    }

    /**
     * @param expression a condition or a conjunction
     * @return the matching ids with their scores
     */
    private Map<ID, Integer> evaluate( SearchExpression expression ) {
        Map<ID, Integer> scores = new HashMap<>();
        if( expression instanceof SearchCondition ) {
            SearchCondition condition = (SearchCondition)expression;
            for( SearchTag tag : tags.values() ) {
                for( ID id : find( tag, condition ) ) {
                    scores.merge( id, tag.getWeight(), Integer::sum );
                }
            }
        } else if( expression instanceof AndSearchExpression ) {
            boolean first = true;
            for( SearchExpression part : (AndSearchExpression)expression ) {
                Map<ID, Integer> partScores = evaluate( part );
                if( first ) {
                    scores.putAll( partScores );
                    first = false;
                } else {
                    scores.keySet().retainAll( partScores.keySet() );
                    scores.replaceAll( ( id, score ) -> score + partScores.get( id ) );
                }
            }
        }
        return scores;
    }

    /**
     * @param tag the tag to look in
     * @param condition the condition
     * @return the ids whose value of the tag has, for every token of the term, a matching token
     */
    private Set<ID> find( SearchTag tag, SearchCondition condition ) {
        Map<String, Set<ID>> tokens = index.getOrDefault( tag.getTag(), Collections.emptyMap() );
        Object term = condition.getRightOperand();
        Set<String> termTokens = tag.getTokenizer().tokens( term == null ? null : term.toString(), 1 );
        Set<ID> result = null;
        for( String termToken : termTokens ) {
            Set<ID> ids = new HashSet<>();
            tokens.forEach( ( token, tokenIds ) -> {
                if( condition.getOperator().matches( token, termToken ) ) {
                    ids.addAll( tokenIds );
                }
            } );
            if( result == null ) {
                result = ids;
            } else {
                result.retainAll( ids );
            }
        }
        return result == null ? Collections.emptySet() : result;
    }
}
