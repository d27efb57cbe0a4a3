package com.inet.help.api;

import com.inet.annotations.InternalApi;
import com.inet.help.api.utils.NodeIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

/**
 * Static helpers that treat a help section as its header element plus the following siblings up to
 * the next boundary. A boundary is a same or higher header, or a "clearer" class.
 */
@InternalApi
public class HelpPageManipulationMethods
{

  private static final Pattern HEADER_PATTERN = Pattern.compile( "h(\\d+)" );

  /**
   * Checks if the tag name is 'h' followed by a number.
   * 
   * @param section the element to check
   * @return true if it is a header element
   */
  public static boolean isHeaderNode( Element section )
  {
    // Matches tags such as "h1" or "h12" but not "hr" or "header".
    return section.tagName().matches( "h\\d+" );
  }

  /**
   * Checks if secondSection is a header node and the header number of secondSection is the same or lower than the
   * one of the sectionNode, i.e. it is on the same or a higher level.
   * 
   * @param sectionNode the header of the current section
   * @param secondSection the element to check
   * @return true if secondSection is a header on the same or a higher level
   */
  public static boolean isSameOrHigherHeaderNumber( Element sectionNode, Element secondSection )
  {
    if( !isHeaderNode( secondSection ) )
    {
      return false;
    }
    int sectionNodeHeaderNumber = getHeaderNumber( sectionNode );
    int secondNodeHeaderNumber = getHeaderNumber( secondSection );
    // A lower number is a higher level. For an h2 section, h1 and h2 end it, h3 does not.
    return sectionNodeHeaderNumber != -1 && secondNodeHeaderNumber != -1 && sectionNodeHeaderNumber >= secondNodeHeaderNumber;
  }

  /**
   * 
   * @param sectionNode the header element
   * @return the number of the header. -1 if the number could not be found.
   */
  public static int getHeaderNumber( Element sectionNode )
  {
    Matcher matcher = HEADER_PATTERN.matcher( sectionNode.tagName() );
    if( matcher.matches() )
    {
      // A tag whose digits exceed the int range makes Integer.valueOf throw NumberFormatException.
      return Integer.valueOf( matcher.group( 1 ) );
    }
    return -1;
  }

  /**
   * Searches in the complete document for the most outer section organizing element of a help section. The
   * <code>sectionNode</code> is in this case the {@link Element} of the header e.g. 'h1' or 'h2' ... .
   * 
   * @param sectionNode the header of the section
   * @return the last most outer element of the section
   */
  public static Element findLastMostOuterElementOfSection( Element sectionNode )
  {
    List<Element> sectionNodes = getMostOuterSectionNodes( sectionNode );
    // Never empty, because the list always starts with sectionNode. So this returns sectionNode
    // itself when no sibling belongs to the section.
    return sectionNodes.get( sectionNodes.size() - 1 );
  }

  /**
   * Returns all most outer section nodes organizing a help section. The <code>sectionNode</code> is in this case the
   * {@link Element} of the header e.g. 'h1' or 'h2' ... .
   * 
   * @param sectionNode the header of the section
   * @return the header and its following siblings up to the next section boundary
   */
  public static List<Element> getMostOuterSectionNodes( Element sectionNode )
  {
    List<Element> sectionNodes = new ArrayList<>();
    Element element = sectionNode;
    sectionNodes.add( element );
    while( ( element = element.nextElementSibling() ) != null )
    {
      // A sibling ends the section if it is, or contains, a boundary, even deep inside.
      if( containsSectionBoundary( sectionNode, element, null ) )
      {
        // we reach the next section, we can abort now
        break;
      }
      sectionNodes.add( element );
    }
    return sectionNodes;
  }

  public static List<Element> getSectionNodesWithText( Element startElement )
  {
    List<Element> result = new ArrayList<Element>();
    Element node = startElement;
    // Stops at the first header sibling. A null start gives an empty list.
    while( startElement != null && node != null && !isHeaderNode( node ) )
    {

      if( node.ownText().length() > 0 || "img".equalsIgnoreCase( node.nodeName().trim() ) )
      {
        result.add( node );
      }
      else
      {
        // Elements without own text are kept only if some descendant has text or is an img. The
        // recursion starts at the first child and walks all its siblings.
        List<Element> list = getSectionNodesWithText( node.children().first() );
        if( list.size() > 0 )
        {
          result.add( node );
        }
      }

      node = node.nextElementSibling();
    }

    return result;
  }

  public static Element getParentNotContainingOtherHeaderWithSameOrHigherLevel( Element sectionNode )
  {
    Element currentElement = sectionNode;
    Element child = currentElement;
    while( ( currentElement = currentElement.parent() ) != null )
    {

      // Passing sectionNode as endElement keeps the section's own header from counting as a
      // boundary.
      if( containsSectionBoundary( sectionNode, currentElement, sectionNode ) )
      {
        return child;
      }

      // The climb stops below body and html, so neither is ever returned.
      if( ( currentElement.tagName().equalsIgnoreCase( "body" ) || currentElement.tagName().equalsIgnoreCase( "html" ) ) )
      {
        return child;
      }
      child = currentElement;
    }
    return child;
  }

  private static boolean containsSectionBoundary( Element sectionNode, Element currentElement, Element endElement )
  {
    // Identity comparison. The endElement's whole subtree is skipped, not only the element.
    if( currentElement == endElement )
    {
      return false;
    }
    if( isSameOrHigherHeaderNumber( sectionNode, currentElement ) )
    {
      return true;
    }
    String clazz = currentElement.attr( "class" );
    // A substring test, so any class value containing "clearer" ends the section.
    if( clazz != null && clazz.contains( "clearer" ) )
    {
      return true;
    }
    for( Element e : currentElement.children() )
    {
      if( containsSectionBoundary( sectionNode, e, endElement ) )
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isSameHeaderLevel( Element firstElement, Element secondElement )
  {
    int firstHeaderLevel = getHeaderNumber( firstElement );
    int secondHeaderLevel = getHeaderNumber( secondElement );
    // Non-header elements give -1 and so never compare as the same level.
    return firstHeaderLevel != -1 && secondHeaderLevel != -1 && firstHeaderLevel == secondHeaderLevel;
  }

  public static void removeSectionNodes( Element sectionNode, NodeIterator nodeIterator )
  {
    List<Element> sectionNodes = getMostOuterSectionNodes( sectionNode );
    Element lastElement = sectionNodes.get( sectionNodes.size() - 1 );
    // The last node is removed through nodeIterator, which is positioned on it first. The
    // remaining nodes, including the header itself, are detached directly.
    nodeIterator.moveTo( lastElement );
    nodeIterator.remove();

    sectionNodes.remove( sectionNodes.size() - 1 );
    for( Element e : sectionNodes )
    {
      e.remove();
    }
  }
}
