package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Special plugin permission checker.
 * <p>
 * Permit the help plug in to execute the help report, and deny other claims to execute the report and permit embedded
 * URLs only if they belong to a user manually entered report path.
 */
public class HelpPrintPermissionChecker implements PluginPermissionChecker
{

    /**
     * Assigned in init.
     */
    private static volatile URL printReportUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // Resolved before init returns, so no print request sees null. The application's own print
        // report is preferred, with the bundled "help.rpt" as the fallback.
        URL url = ApplicationDescription.get().getHelpPrintReport();
        if( url == null )
        {
            url = HelpPrintPermissionChecker.class.getResource( "help.rpt" );
        }
        printReportUrl = url;
        // Creates a PDF engine once, only to warm up. The engine is discarded and failures are
        // ignored.
        ForkJoinPool.commonPool().execute( () -> {
            try
            {
                // create a pdf engine once in the background
                new Engine( "pdf" );
            }
            catch( ReportException e )
            {
                // ignored
            }
        } );
    }

    protected static URL getPrintReportUrl()
    {
        return printReportUrl;
    }

    /**
     * Check if the execute permission is available for the given URL.
     * <p>
     * Check if the print report should be executed.
     *
     * @param preparedReportLocation the url to the report.
     * @return true, the report should be executed.
     * @throws AccessDeniedException if the report should not be executed.
     */
    @Override
    public boolean checkExecutePermission( @Nonnull URL preparedReportLocation ) throws AccessDeniedException
    {
        // only the print report may be executed
        return printReportUrl == preparedReportLocation;
    }

    /**
     * Check if the permission is available for reports located at the given URL.
     * <p>
     * Only the {@link HelpPrintPermissionChecker#printReportUrl} and valid "helpref" resources are permitted.
     *
     * @param preparedReportLocation the url to the report.
     * @return true, the report can be executed.
     * @throws AccessDeniedException if the access to the report should not be processed.
     */
    @Override
    public boolean checkReportLocation( @Nonnull URL preparedReportLocation ) throws AccessDeniedException
    {
        // This is a reference comparison: only the very URL object handed out by getPrintReportUrl
        // matches, not an equal URL.
        if( printReportUrl == preparedReportLocation )
        {
            // allow to use the local print report
            return true;
        }

        // Any protocol other than "helpref" is refused.
        if( !"helpref".equals( preparedReportLocation.getProtocol() ) )
        {
            return false;
        }

        // get the resource path
        String resource = preparedReportLocation.getPath();
        if( resource == null || resource.isEmpty() )
        {
            return false;
        }

        // Traversal is checked on the raw path, before the leading slash is removed.
        if( IOFunctions.isPathTraversal( resource ) )
        {
            return false;
        }

        // get the resource name from the path
        if( resource.startsWith( "/" ) )
        {
            resource = resource.substring( 1 );
        }
        if( resource.isEmpty() )
        {
            // an empty resource can only be used to load the store icon for the app
            Map<String, String> properties = //
                                           Arrays.stream( Optional.ofNullable( preparedReportLocation.getQuery() ).orElse( "" ).split( "&" ) )//$NON-NLS-1$ //$NON-NLS-2$
                                                 .map( parameter -> parameter.split( "=", 2 ) )//$NON-NLS-1$
                                                 .collect( Collectors.toMap( split -> URLDecoder.decode( split[0], StandardCharsets.UTF_8 ),
                                                                             split -> split.length > 1 ? URLDecoder.decode( split[1], StandardCharsets.UTF_8 ) : "" ) ); //$NON-NLS-1$
            if( "store.icon".equals( properties.get( "method" ) ) && !StringFunctions.isEmpty( properties.get( "pid" ) ) )
            {
                return true;
            }
            return false;
        }

        // we need to validate if the resource can be used
        HelpManager helpProvider = findHelpContentProvider();
        // Without a help manager, only the file extension can be checked.
        if( helpProvider == null )
        {
            // without the help manager we must always allow to use PNG images
            return resource.endsWith( ".png" ); //$NON-NLS-1$
        }
        // a URL to a help page image can only be used if the image exists in the given resource
        return helpProvider.findResource( resource ) != null;
    }

    /**
     * Any lookup failure yields null, which sends the caller to the PNG-only rule.
     */
    private @Nullable HelpManager findHelpContentProvider()
    {
        try
        {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            if( pluginManager == null )
            {
                return null;
            }
            Object ha = pluginManager.getSingleInstance( HelpAdminBackdoor.class );
            // The registered HelpAdminBackdoor counts only if it is a HelpManager.
            if( !(ha instanceof HelpManager) )
            {
                return null;
            }

            return (HelpManager)ha;
        }
        catch( Exception ignore )
        {
            return null;
        }
    }

}
