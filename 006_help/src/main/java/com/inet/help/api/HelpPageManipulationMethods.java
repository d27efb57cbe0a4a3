package com.inet.help.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

/**
 * Provides methods to be used for manipulating help page content. So this is either used for implementing
 * HelpPageContentProcessors, but can also be used in other parts of the application. That's why these methods are public.
 */
public class HelpPageManipulationMethods
{
    /**
     * Used with matches(), so the whole tag must fit: "h2" gives 2, while "hr" or "th" do not
     * match.
     */
    private static final Pattern HEADER_NUMBER_PATTERN = Pattern.compile( "h(\\d+)" );

    /**
     * @return true, if the given element is a header
     */
    public static boolean isHeaderNode( Element node )
    {
        // Any number is accepted, so "h7" or "h10" also count as headers.
        return node.tagName().matches( "h\\d+" );
    }

    /**
     * @return true, if the given other node is a header with the same or higher level than the first node
     */
    public static boolean isSameOrHigherHeaderNumber( Element headerNode, Element other )
    {
        if( !isHeaderNode( other ) )
        {
            return false;
        }
        // A higher level means a smaller number. For an own h2, an h1 or h2 ends the section and
        // an h3 does not.
        int ownHeaderNumber = getHeaderNumber( headerNode );
        int lookAheadNumber = getHeaderNumber( other );
        if( ownHeaderNumber == -1 || lookAheadNumber == -1 )
        {
            return false;
        }
        else if( ownHeaderNumber >= lookAheadNumber )
        {
            return true;
        }
        return false;
    }

    /**
     * parsing the header number out of the node name
     * 
     * @return the header number of <b>h1</b> -> 1, h2 -> 2, ...
     */
    public static int getHeaderNumber( Element node )
    {
        Matcher matcher = HEADER_NUMBER_PATTERN.matcher( node.tagName() );
        if( matcher.matches() )
        {
            return Integer.valueOf( matcher.group( 1 ) );
        }
        return -1;
    }

    /**
     * provide last most outer element of section
     * @return last element
     */
    public static Element findLastMostOuterElementOfSection( Element headerNode )
    {
        List<Element> sectionNodes = getMostOuterSectionNodes( headerNode );
        // Never empty, because the header itself is the first entry. A header with no following
        // siblings returns itself.
        return sectionNodes.get( sectionNodes.size() - 1 );
    }

    /**
     * provide list of most outer elements of section
     */
    public static List<Element> getMostOuterSectionNodes( Element headerNode )
    {
        List<Element> nodes = new ArrayList<>();
        Element element = headerNode;
        nodes.add( element );
        // Collects following siblings up to the first one that is, or contains, a header of the
        // same or higher level, or an element whose class contains "clearer".
        while( ( element = element.nextElementSibling() ) != null && !isSectionBoundary( headerNode, element, null ) )
        {
            nodes.add( element );
        }
        return nodes;
    }

    /**
     * provide list of all sub elements containing text
     */
    public static List<Element> getSectionNodesWithText( Element headerNode )
    {
        List<Element> nodes = new ArrayList<>();
        Element element = headerNode;
        // A null start returns an empty list, and so does a start that is itself a header. The
        // walk stops at the next header sibling.
        while( headerNode != null && !isHeaderNode( element ) )
        {
            // An element counts if it has its own text or is an image. Otherwise it counts when
            // the chain starting at its first child does.
            if( element.ownText().length() > 0 || "img".equalsIgnoreCase( element.nodeName().trim() ) )
            {
                nodes.add( element );
            }
            else if( getSectionNodesWithText( element.children().first() ).size() > 0 )
            {
                nodes.add( element );
            }
            if( ( element = element.nextElementSibling() ) == null )
            {
                break;
            }
        }
        return nodes;
    }

    /**
     * Find the most direct parent not containing another header with same or higher level.
     * 
     * @param headerNode the header node to start search from. Must not be null.
     * @return the most direct parent
     */
    public static Element getParentNotContainingOtherHeaderWithSameOrHigherLevel( Element headerNode )
    {
        Element result;
        Element parent = headerNode;
        Element klastParent;
        // klastParent trails one step behind, so the result is the child just below the ancestor
        // that stopped the walk.
        while( ( parent = ( klastParent = parent ).parent() ) != null )
        {
            // Passing the header as the excluded element stops it from ending its own section at
            // every ancestor.
            if( isSectionBoundary( headerNode, parent, headerNode ) )
            {
                result = klastParent;
                return result;
            }
            // body and html are never returned; the walk stops at their direct child.
            if( parent.tagName().equalsIgnoreCase( "body" )
                || parent.tagName().equalsIgnoreCase( "html" ) )
            {
                return klastParent;
            }
        }
        // Reached when the top of the tree is hit with no boundary and no body or html. A header
        // without a parent returns itself.
        result = klastParent;
        return result;
    }

    /**
     * @return true, if the element or one of its descendants (except the excluded one) ends the section of the header
     */
    private static boolean isSectionBoundary( Element headerNode, Element element, Element parent )
    {
        // The excluded element is skipped together with its whole subtree.
        if( element == parent )
        {
            return false;
        }
        if( isSameOrHigherHeaderNumber( headerNode, element ) )
        {
            return true;
        }
        String clazz = element.attr( "class" );
        // Substring match, so any class name containing "clearer" ends the section.
        if( clazz != null && clazz.contains( "clearer" ) )
        {
            return true;
        }
        for( Element child : element.children() )
        {
            if( isSectionBoundary( headerNode, child, parent ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true, if the two nodes are header with the same level
     */
    public static boolean isSameHeaderLevel( Element ownHeader, Element lookAheadHeader )
    {
        int aheadHeaderNumber = getHeaderNumber( ownHeader );
        int ownHeaderNumber = getHeaderNumber( lookAheadHeader );
        if( aheadHeaderNumber == -1 || ownHeaderNumber == -1 )
        {
            return false;
        }
        else if( aheadHeaderNumber == ownHeaderNumber )
        {
            return true;
        }
        return false;
    }

    /**
     * Remove the section of the current header including this header
     */
    public static void removeSectionNodes( Element firstHeaderNode, NodeIterator it )
    {
        // The last node is removed through the iterator so that iteration continues after the
        // section. The earlier nodes come before it and can be detached directly.
        List<Element> nodes = getMostOuterSectionNodes( firstHeaderNode );
        Element lastNode = nodes.get( nodes.size() - 1 );
        it.moveTo( lastNode );
        it.remove();
        nodes.remove( nodes.size() - 1 );
        for( Element element : nodes )
        {
            element.remove();
        }
    }
}
