/*
 * Runs the report request that HelpPrintService prepared by handing the current HTTP request to
 * one shared ReportPluginServlet. The request is wrapped so that the servlet sees no "method"
 * parameter while all other parameters pass through. The servlet writes its output straight to the
 * response, and a ServletException reaches the client as a message exception.
 */
package com.inet.help.print;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.servlets.ReportPluginServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link com.inet.plugin.ServerPlugin} extension for printing the current help site.
 * Executes the report request, that returns the print of the current help 
 * as provided by {@link HelpPrintService#handlePrint(HttpServletRequest, HttpServletResponse, HelpPrintRequest)}.
 */
public class PrintCommandService extends ServiceMethod<Void, Void> {

    /**
     * One static servlet handles the calls of every instance.
     */
    private static ReportPluginServlet reportServlet = new ReportPluginServlet();
    
    public Void runPrintCommand( HttpServletRequest req, HttpServletResponse res, Void in ) throws IOException {
        try {
            HttpServletRequestWrapper wrapped = new HttpServletRequestWrapper(req) {

                @Override
                public String getParameter(String name) {
                    // The name match ignores case, so "METHOD" or "Method" is hidden as well.
                    if ("method".equalsIgnoreCase(name)) {
                        return null;
                    }
                    return super.getParameter(name);
                }
            };
            reportServlet.service(wrapped, res);
            // Null is returned because the servlet has already written the output to the response.
            return null;
        } catch (ServletException e) {
            // The failure reaches the client with its localized message only.
            throw new ClientMessageException(e.getLocalizedMessage());
        }
    }
    
    @Override
    public String getMethodName() {
        return "printCommand";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Object invoke(HttpServletRequest req, HttpServletResponse resp, Object in) throws IOException {
        return runPrintCommand( req, resp, (Void) in );
    }
}
