/*
 * Event-log entries for SBOM actions. log() formats the message found under "eventlog." plus the
 * constant name, using the default locale, and records it in the system log.
 */
package com.inet.help.server.sbom;

import com.inet.help.HelpServerPlugin;
import com.inet.logging.EventLog;

import java.util.Locale;

/**
 * Possible eventlog entries.
 *
 */
public enum SbomEvent
{
  SBOMFetched;

  private static final EventLog<SbomEvent> eventLog = EventLog.register( "system" );

  public void log( Object... args )
  {
    String msg = HelpServerPlugin.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), args );
    eventLog.log( this, msg, null );
  }
}
