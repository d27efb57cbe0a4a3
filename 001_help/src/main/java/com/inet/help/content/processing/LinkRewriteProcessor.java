/*
 * Rewrites href and src attributes in a help page so that relative links point at help page keys.
 * Absolute http and mailto links are kept. Fragment-only links are prefixed with the current page
 * key, and links with a data-contextid use that id. Other paths are normalized, split from their
 * anchor and resolved to a key through the admin backdoor. A link to a plugin page whose help page
 * is not found is redirected to the store, and the original link is kept in data-orig-href.
 */
package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.remote.gui.store.StoreConnector;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Rewrite links
 */
public class LinkRewriteProcessor implements HelpPageContentProcessor {

  private HelpAdminBackdoor adminBackdoor;

  public LinkRewriteProcessor( HelpAdminBackdoor adminBackdoor ) {
    this.adminBackdoor = adminBackdoor;
  }

  @Override
  public void process( @Nonnull String pageKey, @Nonnull Document document, @Nonnull List<HelpPage> otherDocuments, @Nonnull Locale pageLocale ) {
    Elements allLinkElements = document.getElementsByAttribute( "href" );
    // Elements that carry only src are included too; the loop tries href first and falls back to
    // src when href is empty.
    allLinkElements.addAll( document.getElementsByAttribute( "src" ) );
    for( Element element : allLinkElements ) {
      String attrName = "href";
      String link = element.attr( attrName );
      if( link.isEmpty() ) {
        attrName = "src";
        link = element.attr( attrName );
      }
      if( link.startsWith( "http" ) || link.startsWith( "mailto:" ) ) {
        continue;
      } else if( link.startsWith( "#" ) ) {
        StringBuilder sb = new StringBuilder();
        sb.append( escapeColons( pageKey ) );
        // Needs otherDocuments to hold at least one page. With key a:b and link #top, the result
        // is a%3Ab, then the first page's title suffix, then #top.
        sb.append( pageSuffix( otherDocuments.get( 0 ) ) );
        sb.append( link );
        element.attr( attrName, sb.toString() );
        continue;
      } else {
        String contextId = element.attr( "data-contextid" );
        String rawId = element.attr( "data-rawid" );

        if( !StringFunctions.isEmpty( rawId ) ) {
          // fix custom raw id
          element.removeAttr( "data-rawid" );
          String[] rawIdParts = rawId.split( ":" );
          // A raw id like x:y:plugins:name names the plugin in its fourth part; shorter ids, or
          // ids with another third part, skip the store fallback.
          if( rawIdParts.length >= 4 && "plugins".equalsIgnoreCase( rawIdParts[2] ) ) {
            String pluginName = mapPluginId( rawIdParts[3] );
            HelpPage ref = adminBackdoor.getHelpPageForKey( pageLocale, contextId );
            if( ref == null ) {
              // fallback link to store
              element.attr( attrName, StoreConnector.getStoreURLForPlugin( pluginName ) );
              element.attr( "data-orig-href", link );
              element.attr( "data-plugin-missing", pluginName );
              continue;
            }
          }
        }
        if( !contextId.isEmpty() ) {
          element.attr( attrName, escapeColons( contextId ) );
          element.attr( "data-orig-href", link );
          continue;
        }
        // A null result, caused by any exception during normalization, leaves the link untouched.
        String match = normalizePath( link );
        if( match == null ) {
          continue;
        }
        String anchor = "";
        // Example: guide.html#setup is cut after .html into guide.html and #setup; a path without
        // .html# is split at its first #.
        if( !match.toLowerCase().endsWith( ".html" ) ) {
          // split off the anchor
          int anchorEnd = match.toLowerCase().lastIndexOf( ".html#" );
          if( anchorEnd >= 0 ) {
            anchorEnd += ".html".length();
            anchor = match.substring( anchorEnd );
            match = match.substring( 0, anchorEnd );
          } else {
            anchorEnd = match.toLowerCase().indexOf( "#" );
            if( anchorEnd >= 0 ) {
              anchor = match.substring( anchorEnd );
              match = match.substring( 0, anchorEnd );
            }
          }
        }
        // Paths the backdoor cannot map to a key keep their original value.
        String key = adminBackdoor.getPageKeyForUrl( match, pageLocale );
        if( key == null ) {
          continue;
        }
        HelpPage ref = adminBackdoor.getHelpPageForKey( pageLocale, key );
        StringBuilder sb = new StringBuilder();
        sb.append( escapeColons( key ) );
        sb.append( pageSuffix( ref ) );
        sb.append( anchor );
        element.attr( attrName, sb.toString() );
      }
    }
  }

  /**
   * Maps a plugin id from a raw id to the store plugin id.
   * @param  key the plugin id
   * @return the mapped plugin id
   */
  private String mapPluginId( String key ) {
    if( "clear-reports".equals( key ) ) {
      return "reporting";
    }
    return key;
  }

  /**
   * Returns the sanitized title suffix of the page.
   * @param  ref the page, can be null
   * @return the suffix or an empty string
   */
  private String pageSuffix( HelpPage ref ) {
    if( ref == null ) {
      return "";
    }
    return HelpPageFunctions.sanitizeHelpPageTitle( ref.getTitle(), ref.getKey() );
  }

  /**
   * Colons in keys become %3A, so a key like a:b is not read as a URL scheme.
   */
  private String escapeColons( String string ) {
    return string.replace( ":", "%3A" );
  }

  private String normalizePath( String path ) {
    try {
      return removeParentSegments( path );
    } catch( Throwable e ) {
      return null;
    }
  }

  /**
   * Removes each /.. together with the segment before it, so a/b/../c.html becomes a/c.html. The
   * loop stops once no /.. is left or one sits at the very start. For a/../c, lastIndexOf returns
   * -1 and substring throws, which normalizePath turns into null.
   */
  private String removeParentSegments( String path ) {
    while( true ) {
      int index = path.indexOf( "/.." );
      if( index <= 0 ) {
        break;
      }
      int prev = path.lastIndexOf( '/', index - 1 );
      path = path.substring( 0, prev ) + path.substring( index + 3 );
    }
    return path;
  }
}
