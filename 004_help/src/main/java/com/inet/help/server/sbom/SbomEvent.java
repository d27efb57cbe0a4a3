package com.inet.help.server.sbom;

import com.inet.help.HelpServerPlugin;
import com.inet.logging.EventLog;

import java.util.Locale;

/**
 * These are the events triggered by the SBOM fetching process.
 */
public enum SbomEvent
{

  SBOMFetched;

  private static final EventLog<SbomEvent> eventLog = EventLog.register( "system" );

  public void log( Object... args )
  {
    // The message key is "eventlog." plus the constant name, e.g. "eventlog.SBOMFetched", rendered
    // in the JVM default locale.
    String msg = HelpServerPlugin.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), args );
    eventLog.log( this, msg, null );
  }

}
