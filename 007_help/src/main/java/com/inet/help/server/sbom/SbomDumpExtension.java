/*
 * Adds the SBOM to the diagnostic dump. Its title, description and button label come from the
 * plugin's message bundle under the sbomdump keys. Nothing is prepared in advance; including the
 * dump writes the merged SBOM straight into the response.
 */
package com.inet.help.server.sbom;

import com.inet.help.HelpServerPlugin;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Add's the sbom as an extension to the dump
 *
 */
public class SbomDumpExtension implements DumpWidgetExtension
{

  @Override
  public String getKey()
  {
    return "sbomdump";
  }

  @Override
  public String getTitle()
  {
    return HelpServerPlugin.MSG.getMsg("sbomdump.title");
  }

  @Override
  public String getDescription()
  {
    return HelpServerPlugin.MSG.getMsg("sbomdump.desc");
  }

  @Override
  public String getButtonLabel()
  {
    return HelpServerPlugin.MSG.getMsg("sbomdump.button");
  }

  @Override
  public void generateDump() throws IOException
  {
    //nothing to do here
  }

  @Override
  public void includeDump( HttpServletResponse response ) throws IOException
  {
    // The boolean result of writeSbom is ignored here, so a failed build shows up only in the
    // server log.
    SbomServlet.writeSbom( response );
  }
}
