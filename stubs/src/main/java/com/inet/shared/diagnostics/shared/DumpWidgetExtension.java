// Stand-in for the host's diagnostics dump widget extension: only the members the help plugin calls.
package com.inet.shared.diagnostics.shared;

import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A part of the diagnostics dump: generateDump prepares it, includeDump writes it into the dump response.
 */
public interface DumpWidgetExtension {

    String getKey();

    String getTitle();

    String getDescription();

    String getButtonLabel();

    void generateDump() throws IOException;

    void includeDump( HttpServletResponse response ) throws IOException;
}
