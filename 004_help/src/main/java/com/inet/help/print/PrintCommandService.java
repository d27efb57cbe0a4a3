package com.inet.help.print;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.servlets.ReportPluginServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service for the print method (PDF)
 */
public class PrintCommandService extends ServiceMethod<Void, Void>
{

    /**
     * The report servlet is used for the data
     */
    private static ReportPluginServlet reportServlet = new ReportPluginServlet();

    /**
     * Use all parameter from the request and add the disposition set to attachment to access a PDF file with printing
     * information.
     * 
     * @param request the request
     * @param response the response
     * @param ignored always null
     * @return always null
     * @throws IOException on any error
     */
    public Void servePrintCommand( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void ignored ) throws IOException
    {
        // Passes the request to the report servlet with two parameters changed and all others
        // unchanged.
        try
        {
            // redirect the call to the report service. be careful not to enter a loop
            HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper( request )
            {

                @Override
                public String getParameter( String name )
                {
                    // Matching is case-insensitive, so every spelling of "method" reads as absent.
                    if( "method".equalsIgnoreCase( name ) )
                    {
                        return null; // supress this parameter to prevent loop
                    }
                    if( "disposition".equalsIgnoreCase( name ) )
                    {
                        // Forced regardless of what the client sent.
                        return "attachment"; // always attachment for a PDF file
                    }
                    return super.getParameter( name );
                }

                @Override
                public Enumeration<String> getParameterNames()
                {
                    // "disposition" is appended even if the request already has it, so the name
                    // can appear twice.
                    List<String> parameterNames = Collections.list( super.getParameterNames() );
                    parameterNames.add( "disposition" );
                    return Collections.enumeration( parameterNames );
                }

            };
            // Response writing is left entirely to the report servlet.
            reportServlet.service( requestWrapper, response );
        }
        catch( ServletException e )
        {
            // Servlet failures reach the client as a message-only exception.
            throw new ClientMessageException( e.getLocalizedMessage() );
        }

        // Nothing is returned, because the servlet has already written the response.
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "printCommand";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void in ) throws IOException
    {
        return servePrintCommand( req, resp, in );
    }
}
