package com.inet.help.server.sbom;

import com.inet.help.HelpServerPlugin;
import com.inet.logging.EventLog;

import java.util.Locale;

/**
 * Collection of log events for the SBOM servlet.
 */
public enum SbomEvent
{
  /** Message for a fetched SBOM */
  SBOMFetched;

  /**
   * These events are registered in the "system" event log.
   */
  private static final EventLog<SbomEvent> eventLog = EventLog.register( "system" );

  /**
   * Logs this event.
   *
   * @param params parameter for the event. Must match the number of {0} in the message.
   */
  public void logEvent( Object... params )
  {
    // The message key is "eventlog." plus the constant name, for example "eventlog.SBOMFetched".
    // It is resolved in the server's default locale.
    String msg = HelpServerPlugin.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), params );
    eventLog.log( this, msg, null );
  }
}
