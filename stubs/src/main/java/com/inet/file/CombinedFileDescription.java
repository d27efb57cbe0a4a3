// Stand-in for the host's com.inet.file.CombinedFileDescription: only the members the help plugin calls.
package com.inet.file;

/** Registers a combined file under a context (e.g. "remotegui") and name; a lower priority comes first when joined. */
public class CombinedFileDescription {

    private final String context;

    private final int priority;

    private final String name;

    private final FileCombiner.CombinedFile file;

    /**
     * @param context the context
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String context, String name, FileCombiner.CombinedFile file ) {
        this( context, 0, name, file );
    }

    /**
     * @param context the context
     * @param priority the order when several descriptions share a name
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String context, int priority, String name, FileCombiner.CombinedFile file ) {
        this.context = context;
        this.priority = priority;
        this.name = name;
        this.file = file;
    }

    public String getContext() {
        return context;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}
