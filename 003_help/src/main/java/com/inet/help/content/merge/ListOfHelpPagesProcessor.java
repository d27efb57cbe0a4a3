/*
 * Replaces each abbr element whose first child is the text LIST-OF-HELP-PAGES with a ul of links
 * to the visible child pages of the given help pages. process scans the document and builds the
 * child list through collectChildPages the first time it meets a marker, then reuses that list for
 * every later marker. collectChildPages merges children that share a key, derives any missing
 * titles from the page index or from the key, and builds missing URLs from title and key.
 * Duplicate titles are logged as an error but are still listed.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * A content processor, which embeds the sub help pages as a list into the current root help page.<br>
 * An abbr element with the keyword LIST-OF-HELP-PAGES is replaced by a list of the child pages.
 *
 */
public class ListOfHelpPagesProcessor implements HelpPageContentProcessor
{

  /**
   * Used to check whether a child page is visible and, for untitled children, to look up titles by
   * key among the pages for the locale.
   */
  private HelpManager pageIndex;


  /**
   * Create a new instance of the ListOfHelpPagesProcessor
   *
   * @param pageIndex the help manager used to look up pages
   */
  public ListOfHelpPagesProcessor( HelpManager pageIndex )
  {
    this.pageIndex = pageIndex;
  }

  @Override
  public void process( @Nonnull String helpKey, @Nonnull Document document, @Nonnull List<HelpPage> helpPages, @Nonnull Locale locale )
  {

    // Stays null until the first marker is found, so documents without a marker never collect
    // child pages.
    List<HelpPage> childPages = null;

    Elements markerElements = document.getElementsByTag( "abbr" );

    for( Element markerElement : markerElements )
    {
      if( markerElement.childNodeSize() == 0 )
      {
        continue;
      }
      Node child = markerElement.childNode( 0 );
      // The exact class comparison rejects TextNode subclasses, and trimming lets whitespace
      // around the keyword still match.
      if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "LIST-OF-HELP-PAGES" ) )
      {
        Element rootElement = new Element( Tag.valueOf( "ul" ), "" );

        if( childPages == null )
        {
          childPages = collectChildPages( helpPages, locale );
        }

        //Gather Sub-Pages with duplicate titles
        List<String> duplicateChildren = childPages.stream()
          .collect( Collectors.groupingBy( HelpPage::getTitle, Collectors.counting() ) )
          .entrySet().stream()
          .filter( entry -> entry.getValue() > 1 )
          .map( Map.Entry::getKey )
          .collect( Collectors.toList() );

        if( !duplicateChildren.isEmpty() )
        {
          HelpServerPlugin.LOGGER.error( "There are multiple duplicate Sub-Pages in the list of '" + helpKey + "': " + String.join( ", ", duplicateChildren ) );
        }

        for( HelpPage childHelpPage : childPages )
        {
          Element liElement = rootElement.appendElement( "li" );
          Element aElement = liElement.appendElement( "a" );
          aElement.attr( "href", childHelpPage.getUrl() );
          aElement.text( childHelpPage.getTitle() );
        }

        // This only happens when no child pages were collected, so readers see a localized error
        // item instead of an empty list.
        if( rootElement.childNodeSize() == 0 )
        {
          Element liElement = rootElement.appendElement( "li" );
          liElement.addClass( "error" );
          liElement.text( HelpServerPlugin.MSG.getMsg( "noSubListPagesAvaialble" ) );
        }

        //Replace original marker element with list element
        markerElement.replaceWith( rootElement );
      }
    }

  }

  private List<HelpPage> collectChildPages( List<HelpPage> helpPages, Locale locale )
  {
    List<HelpPage> childs = new ArrayList<>();
    for( HelpPage page : helpPages )
    {
      for( HelpPage child : page.getChildPages() )
      {
        // Children are cast to InternalHelpPage for the visibility check, and invisible children
        // are skipped.
        if( pageIndex.isVisible( (InternalHelpPage)child ) )
        {
          // The first child with a key wins. Later children with the same key only fill in a null
          // title or URL on the copy already in the list.
          Optional<HelpPage> findFirst = childs.stream().filter( helpPage -> helpPage.getKey().equals( child.getKey() ) ).findFirst();
          if( findFirst.isPresent() )
          {
            HelpPage firstChild = findFirst.get();
            if( firstChild.getTitle() == null )
            {
              firstChild.setTitle( child.getTitle() );
            }
            if( firstChild.getUrl() == null )
            {
              firstChild.setUrl( child.getUrl() );
            }
          }
          else
          {
            childs.add( new InternalHelpPage( child.getKey(), child.getUrl(), child.getTitle() ) );
          }
        }
      }
    }
    ArrayList<InternalHelpPage> comparePages = new ArrayList<>();

    childs.stream().forEach( child ->
    {
      if( child.getTitle() == null )
      {
        // The locale's pages are loaded once, and only when some child has no title.
        if( comparePages.isEmpty() )
        {
          comparePages.addAll( pageIndex.getPages( locale ) );
        }
        InternalHelpPage foundPageByKey = HelpPageFunctions.findPageByKey( child.getKey(), comparePages );
        if( foundPageByKey != null )
        {
          child.setTitle( foundPageByKey.getTitle() );
        }
        else
        {
          // With no indexed page, the title comes from the key, e.g. "getting-started" becomes
          // "getting started" and then "Getting Started". Only a-z and äöü are capitalized at the
          // start or after a space.
          String newTitle = child.getKey().replace( '-', ' ' );
          Pattern pattern = Pattern.compile( "(^| )[a-zäöü]" );

          Matcher matcher = pattern.matcher( newTitle );
          while( matcher.find() )
          {
            newTitle = newTitle.replaceFirst( matcher.group(), matcher.group().toUpperCase() );
          }
          child.setTitle( newTitle );
        }
      }
      // This runs after the title step, so a derived title also feeds the generated URL.
      if( child.getUrl() == null )
      {
        String sanitizedHelpPageURL = HelpPageFunctions.sanitizedHelpPageURL( child.getTitle(), child.getKey() );
        child.setUrl( sanitizedHelpPageURL );
      }

    } );

    return childs;
  }

}
