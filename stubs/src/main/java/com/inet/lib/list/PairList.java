// Stand-in for the host's com.inet.lib.list.PairList: only the members the help plugin calls.
package com.inet.lib.list;

import java.util.ArrayList;

/**
 * A list of pairs.
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class PairList<A, B> extends ArrayList<PairList.Pair<A, B>> {

    /**
     * Adds a pair.
     * @param first the first value
     * @param second the second value
     */
    public void add( A first, B second ) {
        add( new Pair<>( first, second ) );
    }

    /**
     * Two values.
     * @param <A> type of the first value
     * @param <B> type of the second value
     */
    public static class Pair<A, B> {
        private final A first;

        private final B second;

        public Pair( A first, B second ) {
            this.first = first;
            this.second = second;
        }

        public A getFirst() {
            return first;
        }

        public B getSecond() {
            return second;
        }

        @Override
        public String toString() {
            return first + "=" + second;
        }
    }
}
