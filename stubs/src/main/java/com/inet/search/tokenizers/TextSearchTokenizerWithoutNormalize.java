// Stand-in for the host's search tokenizer: only the members the help plugin calls.
package com.inet.search.tokenizers;

/**
 * Splits like {@link TextSearchTokenizer} but keeps the words as written; the engine compares them ignoring case.
 */
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer {

    /** the shared instance */
    public static final TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    @Override
    protected String normalize( String word ) {
        return word;
    }
}
