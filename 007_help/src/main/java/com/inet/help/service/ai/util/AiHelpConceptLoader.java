/*
 * Turns a JSON concept vocabulary resource into plain prompt text, picked by language and by a
 * data folder derived from the core plugin's id. getConcepts turns the language into a file suffix
 * and caches one text per suffix. On a cache miss, loadConceptsResource resolves the folder once,
 * reads the resource, falls back to the base file when a localized one is absent, and hands the
 * JSON to parseConceptsJson. Every failure path yields an empty string, which is cached like any
 * other result, so a missing or broken resource is not read again.
 */
package com.inet.help.service.ai.util;

import com.inet.help.HelpServerPlugin;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads help-specific concept vocabulary from JSON resources under the plugin's data folder.
 */
public class AiHelpConceptLoader {

  /**
   * Keyed by the normalised suffix, with "" for English; values are never null, so computeIfAbsent
   * stores empty results too.
   */
  private static final Map<String, String> conceptCache = new ConcurrentHashMap<>();

  private static volatile String pluginDataFolder;

  /**
   * Double-checked lazy initialisation: the volatile field makes the folder written inside the
   * lock visible to threads that skip the lock, and the plugin id is looked up once per class
   * lifetime.
   */
  private static @Nonnull String resolvePluginDataFolder() {
    if( pluginDataFolder == null ) {
      synchronized( AiHelpConceptLoader.class ) {
        if( pluginDataFolder == null ) {
          String pluginId = ServerPluginManager.getInstance().getCorePluginId();
          pluginDataFolder = mapPluginToFolder( pluginId );
        }
      }
    }
    return pluginDataFolder;
  }

  private static @Nonnull String mapPluginToFolder( @Nonnull String pluginId ) {
    // The id is lower-cased first, so "ClearReports" maps to "clear-reports"; any id not listed
    // falls back to the helpdesk folder.
    return switch( pluginId.toLowerCase() ) {
      case "cowork" -> "cowork";
      case "helpdesk" -> "helpdesk";
      case "clearreports" -> "clear-reports";
      case "pdfc" -> "pdfc";
      case "shared" -> "shared";
      default -> "helpdesk";
    };
  }

  /**
   * Get concepts text for the given language. Language codes like "de" map to concepts_de.json, while
   * English falls back to concepts.json.
   */
  public static @Nonnull String getConcepts( @Nullable String language ) {
    String suffix = language == null ? "" : language.toLowerCase();
    // Null, empty and "en" all share the "" key; for example "DE" becomes "de" and loads
    // concepts_de.json, while "EN" loads concepts.json.
    if( suffix.isEmpty() || suffix.equals( "en" ) ) {
      suffix = "";
    }
    return conceptCache.computeIfAbsent( suffix, AiHelpConceptLoader::loadConceptsResource );
  }

  private static @Nonnull String loadConceptsResource( @Nonnull String suffix ) {
    String folder = resolvePluginDataFolder();
    String fileName = "concepts" + ( suffix.isEmpty() ? "" : "_" + suffix ) + ".json";
    String path = "/com/inet/help/service/ai/data/" + folder + "/" + fileName;
    try( InputStream is = AiHelpConceptLoader.class.getResourceAsStream( path ) ) {
      if( is == null ) {
        // A missing localized file retries with the base name by direct recursion rather than
        // through getConcepts, which would update the map from inside its own computeIfAbsent. The
        // base text is then cached a second time under the localized suffix, and a missing base
        // file yields "".
        return suffix.isEmpty() ? "" : loadConceptsResource( "" );
      }
      String json = new String( is.readAllBytes(), StandardCharsets.UTF_8 );
      return parseConceptsJson( json );
    } catch( IOException ex ) {
      HelpServerPlugin.LOGGER.error( "Failed to load concepts from " + path + ": " + ex.getMessage() );
      return "";
    }
  }

  private static @Nonnull String parseConceptsJson( @Nonnull String json ) {
    try {
      Map<String, Object> raw = (Map)new Json().fromJson( json, Map.class );
      StringBuilder sb = new StringBuilder();

      for( Map.Entry<String, Object> entry : raw.entrySet() ) {
        String conceptName = entry.getKey();
        Object value = entry.getValue();
        // Only top-level entries whose value is an object with a VOCABULARY list are emitted;
        // others are skipped silently. For example {"Mail":{"VOCABULARY":["inbox","smtp"]}}
        // becomes "CONCEPT NAME: Mail" and "(VOCABULARY: inbox,smtp)", each on its own
        // newline-terminated line.
        if( value instanceof Map && ( (Map<?, ?>)value ).get( "VOCABULARY" ) instanceof List ) {
          List<String> vocab = (List)( (Map)value ).get( "VOCABULARY" );
          sb.append( "CONCEPT NAME: " ).append( conceptName ).append( "\n" );
          sb.append( "(VOCABULARY: " );
          boolean first = true;
          for( String v : vocab ) {
            if( !first ) {
              sb.append( "," );
            }
            first = false;
            sb.append( v );
          }
          sb.append( ")" );
          sb.append( "\n" );
        }
      }

      return sb.toString();
    } catch( Exception ex ) {
      HelpServerPlugin.LOGGER.error( "Failed to parse concepts JSON: " + ex.getMessage() );
      return "";
    }
  }
}
