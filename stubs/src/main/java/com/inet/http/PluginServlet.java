// Stand-in for the host's plugin servlet: only the members the help plugin calls.
package com.inet.http;

import java.io.IOException;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A servlet a plugin registers; the host serves it at {@link #getPathSpec()}.
 */
public interface PluginServlet extends Servlet {

    /**
     * @return the servlet path spec, e.g. "/help/*" or "/.well-known/sbom"
     */
    String getPathSpec();

    /**
     * Serves an HTTP request. Implementations override this method or {@link #service(ServletRequest, ServletResponse)};
     * each default hands on to the other.
     */
    default void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        service( (ServletRequest)request, (ServletResponse)response );
    }

    @Override
    default void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException {
        service( (HttpServletRequest)request, (HttpServletResponse)response );
    }

    @Override
    default ServletConfig getServletConfig() {
        return null;
    }

    @Override
    default String getServletInfo() {
        return getClass().getName();
    }
}
