package com.inet.help.print;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

/**
 * Locates the report for printing of the help, and allows execution of the report to the printing user.
 * Only the located report is permitted, check {@link PluginPermissionChecker} for more details.
 * The prepared report is either from the plugin itself or defined in the ApplicationDescription.
 */
public class PrintReportLocator implements PluginPermissionChecker {

    /**
     * Static, so the value from the most recent init call is shared by every instance and by
     * getReportUrl.
     */
    private static URL reportUrl;

    /**
     * Called during initialization.
     * Initializes the reportURL, and prepares the permission checker.
     *
     * @param spm The plugin manager.
     */
    @SuppressWarnings("unused")
    public void init(ServerPluginManager spm) {
        // The application's own print report takes precedence; help.rpt next to this class is used
        // only when none is defined.
        reportUrl = spm.getSingleInstance(ApplicationDescription.class).getHelpPrintReport();
        if (reportUrl==null) {
            reportUrl = PrintReportLocator.class.getResource("help.rpt");
        }
    }

    /**
     * Gets the report URL.
     * @return the report URL as initialized in {@link #init(ServerPluginManager)}.
     */
    protected static URL getReportUrl() {
        return reportUrl;
    }


    @Override
    public boolean checkExecutePermission(URL url) throws AccessDeniedException {
        // Identity comparison: only the exact URL instance stored by init passes. An equal URL
        // created elsewhere is rejected.
        return reportUrl == url;
    }

    @Override
    public boolean checkReportLocation(URL url) throws AccessDeniedException {
        return reportUrl == url;
    }

}
