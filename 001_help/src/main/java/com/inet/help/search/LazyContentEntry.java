package com.inet.help.search;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Represents a simple help page entry with a lazy loaded content but an eager loaded title.
 * @see HelpSearchDataCache
 */
public class LazyContentEntry {

    /** title */
    private String title;

    /** content */
    private String content;

    /** content supplier */
    private Supplier<String> contentSupplier;

    /**
     * initializes title and content supplier - does *not* access the content supplier on construction.
     * @param title the title (must not be null or blank)
     * @param contentSupplier content supplier (must not be null)
     */
    public LazyContentEntry(String title, Supplier<String> contentSupplier) {
        // The title is trimmed before the emptiness check, so a blank title is rejected.
        if(title == null) {
            throw new IllegalArgumentException("given title must not be null");
        }
        title = title.trim();
        if(title.isEmpty()) {
            throw new IllegalArgumentException("given title must not be empty string after trim");
        }
        this.title = title;
        this.contentSupplier = Objects.requireNonNull(contentSupplier);
    }

    /** @return accessor for title */
    public String getTitle() {
        return title;
    }

    /**
     * Lazy loads content.
     * Will access the content supplier on first call to this method.
     * @return the help page content (never null, but might be blank)
     */
    public String getContent() {
        // The loaded value is stored and is never null after the first call, so the supplier is
        // normally called once. This is unsynchronized: concurrent first calls may each run it.
        if(content == null) {
            String temp = contentSupplier.get();
            content = temp == null ? "" : temp.trim();
        }
        return content;
    }

}
