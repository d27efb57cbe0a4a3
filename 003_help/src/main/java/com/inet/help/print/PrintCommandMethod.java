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

public class PrintCommandMethod extends ServiceMethod<Void, Void> {

    /**
     * One servlet instance is shared by every call of this method.
     */
    private static ReportPluginServlet reportServlet = new ReportPluginServlet();

    public PrintCommandMethod() {
    }

    /**
     * Passes the request to the report servlet, forcing the download of the result.
     * 
     * @param request request.
     * @param response response.
     * @param dummyVoid not used, but Void is needed to be passed.
     * @return nothing.
     * @exception IOException on io failure.
     */
    public Void printCommand(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void dummyVoid) throws IOException {
        try {
            HttpServletRequest requestWrapper = new HttpServletRequestWrapper(request) {
                @Override
                public String getParameter(String name) {
                    // Names are matched ignoring case, so any spelling of these two parameters is
                    // overridden.
                    if ("method".equalsIgnoreCase(name)) {
                        // remove method to prevent, that the report-plugin routes the call
                        return null;
                    }
                    if ("disposition".equalsIgnoreCase(name)) {
                        // always force the download
                        return "attachment";
                    }
                    return super.getParameter(name);
                }

                @SuppressWarnings("unchecked")
                @Override
                public Enumeration<String> getParameterNames() {
                    // the parameter disposition must be in the request to have it used
                    List<String> names = Collections.list((Enumeration<String>)super.getParameterNames());
                    // The value itself is irrelevant, only the existence of it in the request
                    names.add("disposition");
                    return Collections.enumeration(names);
                }
            };
            // call the service method of the report-plugin
            reportServlet.service(requestWrapper, response);
        } catch (ServletException e) {
            // A servlet failure reaches the client as a message instead of a servlet exception.
            throw new ClientMessageException(e.getLocalizedMessage());
        }
        // The result has already been written to the response by the report servlet.
        return null;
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
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data)
            throws IOException {
        return printCommand(request, response, (Void)data);
    }
}
