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
 * Service method that forwards print commands to the report servlet.
 */
public class PrintCommandMethod extends ServiceMethod<Void, Void>
{

  /**
   * One servlet instance is shared by all calls and threads.
   */
  private static ReportPluginServlet servlet = new ReportPluginServlet();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "printCommand";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object parameter1 )
      throws IOException
  {
    return runPrint( request, response, (Void)parameter1 );
  }

  /**
   * Forward the request to the report servlet without the method parameter.
   * 
   * @param req the servlet request
   * @param resp the servlet response
   * @param params the parameter for this method
   * @return null
   * @throws IOException if the rendering failed
   */
  public Void runPrint( HttpServletRequest req, HttpServletResponse resp, Void params ) throws IOException
  {
    try
    {
      HttpServletRequest wrapper = new HttpServletRequestWrapper( req )
      {
        @Override
        public String getParameter( String name )
        {
          // Matched case-insensitively, so any spelling of "method" reads as absent.
          if( "method".equalsIgnoreCase( name ) )
          {
            // hide the method parameter from the report servlet
            return null;
          }
          return super.getParameter( name );
        }
      };
      // The servlet writes straight to the response, and this method always returns null.
      servlet.service( wrapper, resp );
      return null;
    }
    catch( ServletException e )
    {
      // Servlet failures reach the client as a message.
      throw new ClientMessageException( e.getLocalizedMessage() );
    }
  }

}
