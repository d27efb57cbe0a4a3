package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.api.model.HelpPageList;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.help.HelpPage;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.config.LicenseKeyInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Angular service to access the help pages aka get the help tree.
 *
 */
public class HelpTreeService extends ServiceMethod<Void, HelpPageList>
{

    private boolean licenseCheckEnabled;

    private HelpManager pageRepository;

    /**
     * Create a new service.
     * 
     * @param pageRepository a page manager to access the pages
     * @param licenseCheck flag for license check
     */
    public HelpTreeService( HelpManager pageRepository, boolean licenseCheck )
    {
        this.pageRepository = pageRepository;
        this.licenseCheckEnabled = licenseCheck;
    }

    /**
     * Build the tree from the root help pages.
     * 
     * @param req HttpServlet request
     * @param rsp HttpServlet response
     * @param path the parameter (not needed)
     * @return the list of the root help pages
     */
    public HelpPageList buildTree( HttpServletRequest req, HttpServletResponse rsp, Void path )
    {
        // Short-circuits: when the license check is disabled, LicenseKeyInfo is not consulted and
        // the tree is always reported as not licensed.
        boolean licensed = licenseCheckEnabled && LicenseKeyInfo.getCurrent().isValid();

        // Holds one converted description per root page, in the order the repository returns them.
        List rootPages = new ArrayList<>();
        List<HelpPage> helpPages = pageRepository.getRootHelpPages( ClientLocale.getThreadLocale() );
        // A null page list from the repository gives an empty tree instead of an error.
        if( helpPages != null )
        {
            for( HelpPage helpPage : helpPages )
            {
                rootPages.add( HelpPageFunctions.convertHelpPagesToDescriptions( helpPage ) );
            }
        }

        return new HelpPageList( rootPages, licensed );
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodName()
     */
    @Override
    public String getMethodName()
    {
        return "getTree";
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodType()
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#invoke(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
     */
    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse rsp, Object parameter ) throws IOException
    {
        // Void has no instances, so any non-null parameter throws ClassCastException here.
        return buildTree( req, rsp, (Void)parameter );
    }

}
