package com.inet.help.search;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Represents one entry of the help cache.
 * The entry contains the title of the help page and its lazily loaded content.
 */
public class HelpCacheEntry {

    private String title;
    private String content;
    /**
     * content stays null until the first getContent call; the supplier is what fills it.
     */
    private Supplier<String> contentSupplier;

    /**
     *
     * @param title    the title of the cache entry, must not be null or only whitspaces
     * @param content  the supplier of the content of the cache entry, must not be null
     */
    public HelpCacheEntry( String title, Supplier<String> content ) {
        // Both checks run on the title as given; only the trimmed form is stored.
        if (title == null) {
            throw new IllegalArgumentException("given title must not be null");
        }
        String trimmedTitle = title.trim();
        if (trimmedTitle.isEmpty()) {
            throw new IllegalArgumentException("given title must not be empty string after trim");
        }
        this.title = trimmedTitle;
        this.contentSupplier = Objects.requireNonNull( content );
    }

    /**
     * Gets the title of the cache entry, which is the displayed title of the given page.
     *
     * @return the title as given at
     * {@link #HelpCacheEntry(String, Supplier)} constructor after trim of
     * whitespaces.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Gets the content of the cache page. The content is loaded lazily on first call.
     *
     * @return the trimmed page content, or an empty string if none was supplied
     */
    public String getContent() {
        // Without locking, concurrent first calls may each run the supplier, and the last write is
        // kept. Reading into a local keeps one call returning a single value.
        String localContent = content; // content might be loaded different by multithreaded requests
        if (localContent == null) {
            String supplied = contentSupplier.get();
            // A null supply is stored as "", which is non-null, so a failed load is never retried.
            localContent = (supplied == null ? "" : supplied.trim());
            content = localContent;
        }
        return localContent;
    }

}
