/*
 * Accepts a report URL for execution and location only when it is the very same URL object as the
 * help.rpt resource next to this class, which HelpPrintHandler passes to its engine.
 */
package com.inet.help.print;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;

import java.net.URL;

/**
 * Checks if the report URL is accepted
 */
public class PrintReportPermissionChecker implements PluginPermissionChecker
{
    /**
     * The report url
     */
    final static URL reportUrl = PrintReportPermissionChecker.class.getResource( "help.rpt" );

    @Override
    public boolean checkExecutePermission( URL file ) throws AccessDeniedException
    {
        // This is a reference comparison, so an equal URL created elsewhere returns false.
        return reportUrl == file;
    }

    @Override
    public boolean checkReportLocation( URL file ) throws AccessDeniedException
    {
        return reportUrl == file;
    }
}
