package com.inet.help.api;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

/**
 * Makes it easier to read and manipulate HTML content with JSoup.
 * One can compare it a bit to jQuery.
 * 
 */
@InternalApi
public class HelpPageManipulationMethods
{

  /**
   * matches() requires the whole tag name, so "h2" gives 2 while "hr" or "header" do not match.
   */
  private final static Pattern headerPattern = Pattern.compile( "h(\\d+)" );

  /**
   * @param e the to be tested {@link Element}.
   * @return true if the <code>e</code> {@link Element} is a <code>&lt;h?/&gt;</code> tag.
   */
  public static boolean isHeaderNode( Element e )
  {
    // Any digit count matches, so a tag like "h10" also counts as a header.
    return e.tagName().matches( "h\\d+" );
  }

  /**
   * Tests if the <code>testElement</code> {@link Element} is a header-tag and it's header number is less or equal than
   * or to the <code>header</code> tag.
   * 
   * @param header the header to test against.
   * @param testElement the {@link Element} to test for being a header with an equal or higher number.
   * @return true if the <code>testElement</code> is a header-tag and it's header number is less or equal than or to the
   *         <code>header</code> tag, so it's an {@link Element} with an "equal or higher" header number.
   */
  public static boolean isSameOrHigherHeaderNumber( Element header, Element testElement )
  {
    if( !isHeaderNode( testElement ) )
    {
      return false;
    }
    int headerNumber = getHeaderNumber( header );
    int testHeaderNumber = getHeaderNumber( testElement );
    if( headerNumber == -1 || testHeaderNumber == -1 )
    {
      return false;
    }
    // A lower number is a higher level: for an h2 section, h1 and h2 qualify, h3 does not.
    return headerNumber >= testHeaderNumber;
  }

  /**
   * @param header the header to get the number from.
   * @return an integer corresponding to the number used in the method {@link #isHeaderNode(Element)}. If <code>header</code>
   *         is not a <code>&lt;h&gt;?&lt;/&gt;</code> header then return -1
   */
  public static int getHeaderNumber( Element header )
  {
    Matcher m = headerPattern.matcher( header.tagName() );
    if( m.matches() )
    {
      // The digit group is parsed as int. More digits than an int can hold make valueOf throw
      // NumberFormatException.
      return Integer.valueOf( m.group( 1 ) );
    }
    return -1;
  }


  /**
   * Find and return the last {@link Element} of the list returned by {@link #getMostOuterSectionNodes(Element)}.
   * 
   * @param startingHeader the {@link Element} to start looping over its following siblings.
   * @return the last element of the section.
   */
  public static Element findLastMostOuterElementOfSection( Element startingHeader )
  {
    // Never empty, because the starting header is always included.
    List<Element> siblings = getMostOuterSectionNodes( startingHeader );
    return siblings.get( siblings.size() - 1 );
  }

  /**
   * Returns the <code>startingHeader</code> and its following sibling {@link Element}s up to the next section boundary
   * (see {@link #isSectionBoundary(Element, Element, Element)}).
   * <p>
   * This method is useful if you want to find (and remove) a range of adjacent sibling {@link Element}s.
   * 
   * @param startingHeader the {@link Element} to start with.
   * @return a {@link List} of the header and its following siblings of the section.
   */
  public static List<Element> getMostOuterSectionNodes( Element startingHeader )
  {

    List<Element> siblings = new ArrayList<>();
    Element current = startingHeader;
    siblings.add( current );
    // The first sibling that is or contains a boundary ends the section and is not included, so an
    // h2 nested in a following div also ends an h2 section. Only element siblings are collected;
    // text nodes between them are not.
    while( (current = current.nextElementSibling()) != null && !isSectionBoundary( startingHeader, current, null ) )
    {
      siblings.add( current );
    }
    return siblings;
  }
  
  /**
   * Collects the <code>startingHeader</code> and its following siblings up to the next header tag which have own text,
   * are images or contain such elements.
   *
   * @param startingHeader the first {@link Element} to check, may be null
   * @return a {@link List} of section {@link Element}s
   */
  public static List<Element> getSectionNodesWithText( Element startingHeader )
  {
    List<Element> children = new ArrayList<>();
    Element current = startingHeader;
    // The loop returns an empty list when startingHeader is null or is itself a header. current
    // turns null only just before the break below.
    while( startingHeader != null && !isHeaderNode( current ) )
    {
      // ownText covers only direct text, so an element whose text sits in its children is added
      // only via the recursive check.
      if( current.ownText().length() > 0 || "img".equalsIgnoreCase( current.nodeName().trim() ) )
      {
        children.add( current );
      }
      else
      {
        // recursive look in child nodes
        if( getSectionNodesWithText( current.children().first() ).size() > 0 )
        {
          children.add( current );
        }
      }
      current = current.nextElementSibling();
      if( current == null )
      {
        break;
      }
    }
    return children;
  }

  /**
   * Find the outermost parent {@link Element} of the <code>headerNode</code> which contains no section boundary
   * (see {@link #isSectionBoundary(Element, Element, Element)}) and is below the body and html elements.
   * 
   * @param headerNode The header {@link Element} to find the parent for.
   * 
   * @return the outermost such parent or the <code>headerNode</code> itself.
   */
  public static Element getParentNotContainingOtherHeaderWithSameOrHigherLevel( Element headerNode )
  {
    Element current = headerNode;
    Element last = current;
    while( (current = current.parent()) != null )
    {
      // headerNode is passed as stopAtSection so the header itself does not count as a boundary
      // inside its ancestors.
      if( isSectionBoundary( headerNode, current, headerNode ) )
      {
        break;
      }
      // Never returns body or html. A header directly under body returns itself.
      if( current.tagName().equalsIgnoreCase( "body" ) || current.tagName().equalsIgnoreCase( "html" ) )
      {
        break; // stop below the body and html elements
      }
      else
      {
        last = current;
      }
    }
    return last;
  }

  /**
   * Tests if the node <code>node</code> is or contains a section boundary for <code>headerNode</code>, which is
   * <ul>
   * <li>a header with the same or a higher level than <code>headerNode</code>
   * <li>an element with the class "clearer"
   * </ul>
   * The <code>stopAtSection</code> element and its children are never a boundary.
   *
   * @param headerNode the header of the section
   * @param node the node to test against
   * @param stopAtSection the element which is not tested, may be null
   * @return true if the node <code>node</code> is or contains a section boundary
   */
  private static boolean isSectionBoundary( Element headerNode, Element node, Element stopAtSection )
  {
    // Identity comparison; the whole subtree of the excluded element is skipped.
    if( node == stopAtSection )
    {
      return false;
    }
    if( isSameOrHigherHeaderNumber( headerNode, node ) )
    {
      return true;
    }
    String clazz = node.attr( "class" );
    // Substring match, so a class like "noclearer" also ends a section. jsoup returns an empty
    // string for a missing attribute.
    if( clazz != null && clazz.contains( "clearer" ) )
    {
      return true;
    }

    // Searches all descendants, so a boundary nested at any depth counts.
    for( Iterator<Element> iterator = node.children().iterator(); iterator.hasNext(); )
    {
      Element child = iterator.next();
      if( isSectionBoundary( headerNode, child, stopAtSection ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @param first the first element
   * @param second the second element
   * @return true if <code>first</code> and <code>second</code> are both header tags and both describe a header of the
   *         same level
   */
  public static boolean isSameHeaderLevel( Element first, Element second )
  {
    int firstNumber = getHeaderNumber( first );
    int secondNumber = getHeaderNumber( second );
    if( firstNumber == -1 || secondNumber == -1 )
    {
      return false;
    }
    return firstNumber == secondNumber;
  }

  /**
   * Removes every node of the section represented by <code>headerNode</code>; the last node is removed via the
   * {@link NodeIterator#remove()} method.
   * 
   * @param headerNode the section representing {@link Element}
   * @param iter the current {@link NodeIterator}
   */
  public static void removeSectionNodes( Element headerNode, NodeIterator iter )
  {
    List<Element> sectionNodes = getMostOuterSectionNodes( headerNode );

    // The last node is removed through the iterator so that its lookahead continues after the
    // section. moveTo must come first so the lookahead is computed from the section end.
    iter.moveTo( sectionNodes.get( sectionNodes.size() - 1 ) );

    // remove the section end from the iterator and the dom.
    iter.remove();

    // remove the rest normally from the dom:
    sectionNodes.remove( sectionNodes.size() - 1 );
    for( Element e : sectionNodes )
    {
      e.remove();
    }
  }
}
