/*
 * Serves the "printCommand" call by handing the request to a report servlet that is shared by all
 * calls and writes the report into the response. A wrapper hides the "method" parameter, matched
 * without regard to case, while every other parameter passes through. The parameters returned by
 * the print call let this request reach the engine cached there.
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

public class PrintCommandService extends ServiceMethod<Void, Void> {

    /**
     * The servlet is created once with the class and reused by every request.
     */
    private static ReportPluginServlet reportServlet = new ReportPluginServlet();

    public Void servePrintCommand(HttpServletRequest request, HttpServletResponse response, Void arg) throws IOException {
        try {
            HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request) {
                @Override
                public String getParameter(String name)
                {
                    if ("method".equalsIgnoreCase(name)) {
                        return null;
                    }
                    return super.getParameter(name);
                }
            };
            reportServlet.service(requestWrapper, response);
            // The method returns null because the result type is Void; the output is already in
            // the response.
            return null;
        } catch (ServletException e) {
            // A ServletException reaches the client as a ClientMessageException with its localized
            // message.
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
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object arg ) throws IOException {
        return servePrintCommand(request, response, (Void)arg);
    }

}
