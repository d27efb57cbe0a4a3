package com.inet.help.print;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.net.URL;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Checks permission for starting the help report.
 */
public class HelpPrintPermissionChecker implements PluginPermissionChecker {

    private static volatile URL helpReportUrl;

    /**
     * Get the used report file for the help printing.
     * 
     * @return the URL to the report.
     */
    protected static URL getHelpReportUrl() {
        return helpReportUrl;
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // The URL is resolved on the calling thread, so getHelpReportUrl is set once init returns.
        URL url = ApplicationDescription.get().getHelpPrintReport();
        if (url == null) {
            // fall back to the help printing, if there is no other report
            url = HelpPrintPermissionChecker.class.getResource("help.rpt");
        }
        helpReportUrl = url;
        ForkJoinPool.commonPool().execute(() -> {

            // load report engine
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    // Creating a throwaway engine here loads the report engine in advance. A
                    // failure is ignored because only the loading matters.
                    new Engine("pdf");
                } catch (ReportException e) { /* ignore */
                }
            });
        });

    }

    @Override
    public boolean checkExecutePermission(@Nonnull URL reportLocation) throws AccessDeniedException {
        // This compares by reference, so only the instance returned by getHelpReportUrl passes,
        // not an equal URL built elsewhere.
        return helpReportUrl == reportLocation;
    }

    @Override
    public boolean checkReportLocation(@Nonnull URL reportLocation) throws AccessDeniedException {
        // Besides the help report, this allows only PNG images served through the helpref protocol
        // that the field elements use as their base URL.
        return helpReportUrl == reportLocation || ("helpref".equals(reportLocation.getProtocol()) && reportLocation.getPath().endsWith(".png"));
    }

}
