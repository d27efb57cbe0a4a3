/*
 * Resolves the help print report location once at plugin init and grants report permissions only
 * for that URL. PrintMethod reads the same static field through getReportUrl.
 */
package com.inet.help.print;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

/**
 * Check the access to the help print report.
 */
public class PrintReportLocator implements PluginPermissionChecker
{

  private static URL reportUrl;

  @Override
  public void init( ServerPluginManager spm )
  {
    var app = spm.getSingleInstance( ApplicationDescription.class );
    reportUrl = app.getHelpPrintReport();
    if( reportUrl == null )
    {
      // A report supplied by the application takes precedence; the help.rpt bundled next to this
      // class is the fallback.
      reportUrl = PrintReportLocator.class.getResource( "help.rpt" );
    }
  }

  /**
   * @return the reportUrl
   */
  protected static URL getReportUrl()
  {
    return reportUrl;
  }

  /**
   * Allow only the help print report URL.
   */
  @Override
  public boolean checkExecutePermission( URL url ) throws AccessDeniedException
  {
    // Compares by reference, so only the very URL object held in reportUrl passes.
    return reportUrl == url;
  }

  @Override
  public boolean checkReportLocation( URL url ) throws AccessDeniedException
  {
    return reportUrl == url;
  }

}
