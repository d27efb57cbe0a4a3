/*
 * Supplies the one report location the help print feature may run and warms up the PDF report
 * engine. init stores the report URL in a static field that HelpPrintService reads through
 * getReportUrl, so init must run before any print request.
 */
package com.inet.help.print;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.net.URL;
import java.util.concurrent.ForkJoinPool;

public class HelpPrintPermissionChecker implements PluginPermissionChecker {

    private static URL reportUrl;

    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // The report named by the application description wins; only when it is null is help.rpt
        // beside this class used.
        reportUrl = ApplicationDescription.get().getHelpPrintReport();
        if (reportUrl == null) {
            reportUrl = HelpPrintPermissionChecker.class.getResource("help.rpt");
        }
        //Pre-load the report engine in the background
        ForkJoinPool.commonPool().execute(() -> {
            try {
                // A ReportException here is discarded, so a failed warm-up does not affect init.
                new Engine("pdf");
            } catch (ReportException e) {
                //omit
            }
        });
    }

    protected static URL getReportUrl() {
        return reportUrl;
    }

    /*
     * Only allow one report
     */
    @Override
    public boolean checkExecutePermission(URL reportLocation) throws AccessDeniedException {
        // The == test passes only the URL object stored by init; an equal URL object built
        // elsewhere gives false.
        return reportUrl == reportLocation;
    }

    @Override
    public boolean checkReportLocation(URL reportLocation) throws AccessDeniedException {
        return reportUrl == reportLocation;
    }

}
