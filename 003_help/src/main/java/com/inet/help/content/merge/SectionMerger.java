package com.inet.help.content.merge;

import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Merges header sections that share level and text under the same parent header, and drops empty
 * dokuwiki div wrappers.
 */
public class SectionMerger
{

  /**
   * Merge all sections with the same header text to one section that contains
   * all content of both sections.<br>
   * If a header text exists in different childs of the same parent, the
   * sections are not merged.<br>
   * If the sections would be merged, they appear in a different order.
   *
   * @param document to process
   */
  public static void mergeHeaderSections( Document document )
  {
    mergeSections( document );
  }

  private static void mergeSections( Element parent )
  {
    // Empty divs are collected here and removed only after the walk, so the tree being iterated is
    // not changed under the iterator.
    List<Element> removeElements = new ArrayList<>();
    for( Element element : new NodeIterator( parent ) )
    {
      if( HelpPageManipulationMethods.isHeaderNode(element) )
      {
        //merge header section
        for(NodeIterator it = new NodeIterator( element ); it.hasNext();)
        {
          Element afterHeader = it.next();
          // Same level and text alone is not enough: both headers must also have the same parent
          // header, so equal titles under different chapters stay apart.
          if( hasSameHeaderText( element, afterHeader ) && isSameSection( element, afterHeader ) )
          {
            mergeSection( element, afterHeader );
            // Passing the iterator lets the removal keep it positioned on the remaining nodes.
            HelpPageManipulationMethods.removeSectionNodes( afterHeader, it );
          }
        }
      }else if(element.nodeName().equals( "div" ) && "dokuwiki".equalsIgnoreCase(element.className()) && element.children().isEmpty()){
        //remove empty div containers that are used by the dokuwiki but are not required or removed automatically by Jsoup
        removeElements.add( element );
      }
    }
    for(Element elementToRemove : removeElements){
      elementToRemove.remove();
    }
  }

  /**
   * Merge the section that starts with the second header into the section that
   * starts with the first header. {@code secondStart} is not included in
   * the merged section!
   *
   * @param target header that starts the target section
   * @param secondStart header that starts the section to merge
   */
  private static void mergeSection( Element target, Element secondStart )
  {
    // add content of second section to first section
    for( NodeIterator it = new NodeIterator( secondStart ); it.hasNext(); )
    {
      Element next = it.next();
      if( HelpPageManipulationMethods.isHeaderNode(next) )
      {
        //reached next header
       if( HelpPageManipulationMethods.isSameOrHigherHeaderNumber( secondStart, next ) )
        {
          break;
        }
        // look for a sub header of the first section with the same text
        Element equalSub = null;
        // Only sub headers before the end of the first section are candidates.
        for(NodeIterator targetIt = new NodeIterator( target ); targetIt.hasNext();)
        {
          Element targetNext = targetIt.next();
          if( HelpPageManipulationMethods.isHeaderNode(targetNext) )
          {
            if( HelpPageManipulationMethods.isSameOrHigherHeaderNumber( target, targetNext ) )
            {
              //end of section reached -> give up
              break;
            }
            if( hasSameHeaderText( targetNext, next ) )
            {
              //same header -> try to merge
              equalSub = targetNext;
              break;
            }
          }
        }

        if( equalSub != null )
        {
          // Equal sub headers are merged recursively, then the now-empty second sub section is
          // dropped.
          mergeSection( equalSub, next );
          HelpPageManipulationMethods.removeSectionNodes( next, it );
        }
        else
        {
          // No matching sub header: the whole sub section goes after the end of the first section.
          moveOuterSectionAfter( next, target, it );
        }
      }
      else //copy content node to first section
      {
        if( hasContent( next ) )
        {
          // content is not always between header and content...
          // this would display "section" content on higher level before section
          // title -> move section behind section title
          boolean isEmptyStartSection = true;
          // Only a top-level header (level 1) counts as the first start section.
          boolean isFirstStartSection = HelpPageManipulationMethods.getHeaderNumber( target ) == 1;
          // check that the section before target is not empty
          for( NodeIterator sectionIt = new NodeIterator( target ); sectionIt.hasNext(); )
          {
            Element sectionNext = sectionIt.next();
            if( HelpPageManipulationMethods.isHeaderNode(sectionNext) )
            {
              break;
            }
            // Stops at the node being moved so it does not count as content of its own target.
            if( sectionNext.equals( next ) )
            {
              // do not let the section begin before it begins itself
              break;
            }
            // Only nodes inside the container of target count; anything else means the walk has
            // left the section.
            if( containsDescendant( target.parent(), sectionNext ) )
            {
              if( hasContent( sectionNext ) )
              {
                isEmptyStartSection = false;
                break;
              }
            }
            else
            {
              //we left the section
              break;
            }
          }
          // The first section has no content yet, so this content goes directly after the target
          // header.
          if( isEmptyStartSection )
          {
            moveSectionAfter( next, target, it );
          }
          else
          {
            // move outer section after last header
            boolean moved = false;
            for( NodeIterator outerStartIt = new NodeIterator( target ); !isFirstStartSection && outerStartIt.hasNext(); )
            {
              Element nextOuter = outerStartIt.next();
              if( HelpPageManipulationMethods.isHeaderNode(nextOuter) )
              {
                // Inserts before the first header that follows target, right after the element
                // preceding it.
                if(nextOuter.previousElementSibling() != null){
                  moveSectionAfter( next, nextOuter.previousElementSibling(), it );
                  moved = true;
                }
                break;
              }
            }
            if( !moved )
            {
              moveOuterSectionAfter( next, target, it );
            }
          }
        }
      }
    }
  }

  private static void moveSectionAfter( Element sectionStart, Element targetStart, NodeIterator it )
  {
    List<Element> nodesToMove = HelpPageManipulationMethods.getSectionNodesWithText(sectionStart);
    detachSectionNodes( nodesToMove, it );

    Element targetParent = targetStart.parent();
    if( targetParent == null )
    {
      return;
    }
    Element nextSibling = targetStart.nextElementSibling();
    // With no next sibling, -1 appends at the end; otherwise inserting at the next sibling's index
    // places the nodes directly after the target.
    targetParent.insertChildren( nextSibling == null ? -1 : nextSibling.siblingIndex(), nodesToMove );
  }

  private static void moveOuterSectionAfter( Element sectionStart, Element targetStart, NodeIterator it )
  {
    List<Element> nodesToMove = HelpPageManipulationMethods.getMostOuterSectionNodes(sectionStart);
    detachSectionNodes( nodesToMove, it );

    Element lastElementOfTargetContainer = HelpPageManipulationMethods.findLastMostOuterElementOfSection(targetStart);

    Element targetParent = lastElementOfTargetContainer.parent();
    if( targetParent == null )
    {
      return;
    }
    Element nextSibling = lastElementOfTargetContainer.nextElementSibling();
    targetParent.insertChildren( nextSibling == null ? -1 : nextSibling.siblingIndex(), nodesToMove );
  }

  private static List<Element> detachSectionNodes( List<Element> nodesToMove, NodeIterator it )
  {
    // remove nodes from old container
    if( nodesToMove.size() > 0 )
    {
      // The last node is removed through the iterator so iteration resumes after the moved block;
      // the others are removed directly.
      Element last = nodesToMove.get( nodesToMove.size() - 1 );
      it.moveTo( last );
      it.remove();
      for( int i = 0; i < nodesToMove.size() - 1; i++ )
      {
        nodesToMove.get( i ).remove();
      }
    }
    return nodesToMove;
  }

  private static boolean hasContent( Element next )
  {
    if( HelpPageManipulationMethods.isHeaderNode(next) )
    {
      // header has no content
      return false;
    }
    String ownText = next.ownText();
    // Whitespace-only own text counts as no text.
    if( ownText.trim().length() > 0 )
    {
      // node has own text
      return true;
    }
    // check if direct child nodes contain something
    for( String s : new String[]
      {
        "img",
        "table",
        "ul",
        "ol"
      } )
    {
      // Matches the element itself or a wrapper with exactly one such child.
      if( s.equalsIgnoreCase( next.nodeName().trim() )
        || (next.children().size() == 1 && s.equalsIgnoreCase( next.child( 0 ).nodeName() )) )
      {
        // known names have content
        return true;
      }
    }
    for( Element e : next.children() )
    {
      // don't count content that is in later sub headers
      if( HelpPageManipulationMethods.isHeaderNode(e) )
      {
        // Content after a nested header belongs to that sub section, so the scan stops at the
        // first header child.
        return false;
      }
      if( hasContent( e ) )
      {
        return true;
      }
    }
    return false;
  }

  private static boolean containsDescendant( Element parent, Element element )
  {
    for( Element e : parent.children() )
    {
      if( e.equals( element ) || containsDescendant( e, element ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks that the headers at left and right are direct childs of the same
   * parent header
   *
   * @param leftHeader may a pre-header of the right header
   * @param rightHeader the other header
   * @return true if both headers have the same parent header
   */
  private static boolean isSameSection( Element leftHeader, Element rightHeader )
  {
    Element leftParent = findParentHeader( leftHeader );
    Element rightParent = findParentHeader( rightHeader );
    // Reference comparison: two top-level headers both get null and count as the same section.
    return leftParent == rightParent;
  }

  /**
   * Find the parent header of the given header node. If there is no parent
   * header, return null
   *
   * @param nextHeaderNode a header node (h1-h6)
   * @return the parent header node or null
   */
  private static Element findParentHeader( Element nextHeaderNode )
  {
    int parentNodeNumber = HelpPageManipulationMethods.getHeaderNumber(nextHeaderNode);
    // getHeaderNumber yields -1 for non-header nodes.
    if( parentNodeNumber == -1 )
    {
      throw new IllegalArgumentException( "Given node must be a header node!" );
    }
    Element current = nextHeaderNode;
    while( true )
    {
      // Walks backwards in document order: into the last header of the previous sibling, else to
      // the previous sibling or the parent.
      current = findPreviousNode( current );
      if( current == null )
      {
        break;
      }
      if( HelpPageManipulationMethods.isHeaderNode(current) )
      {
        int temparentNodeNumber = HelpPageManipulationMethods.getHeaderNumber(current);
        // Only a strictly lower number is a parent; headers of equal or lower rank are skipped.
        if( temparentNodeNumber != -1 && temparentNodeNumber < parentNodeNumber )
        {
          //we found a header node that is higher in the hierarchy
          return current;
        }
      }
    }
    // Reached only when current is null, so a header without parent yields null.
    return current;
  }

  @Nullable
  private static Element findPreviousNode( @Nonnull Element next )
  {
    Element previousSibling = next.previousElementSibling();
    Element lastComponent = null;
    if( previousSibling != null )
    {
      //find last header component of the sibling
      lastComponent = findLastHeaderNode( previousSibling );
    }
    if( lastComponent != null )
    {
      return lastComponent;
    }
    //nothing found in the previous sibling -> go to previous sibling or parent
    return previousSiblingOrParent( next );
  }

  /**
   * Find and return the last component of the given node that is also a header
   * node.<br>
   * If the node itself is a header node it is returned.
   *
   * @param node root to check
   * @return last header node; if none is found the node itself when it has children, otherwise null
   */
  @Nullable
  private static Element findLastHeaderNode( @Nonnull Element node )
  {
    List<Element> components = new ArrayList<>( node.children() );
    if( HelpPageManipulationMethods.isHeaderNode(node) )
    {
      return node;
    }
    else if( components.isEmpty() )
    {
      //element is not a header and has no components
      //-> stop recursion and return null
      return null;
    }
    else
    {
      //check all child components, starting from the back
      Collections.reverse( components );
      for( Element component : components )
      {
        Element header = findLastHeaderNode( component );
        if( header != null )
        {
          return header;
        }
      }
    }
    // No header below but children exist: the node itself is returned, so the backward walk
    // continues from it instead of stopping.
    return node;
  }

  private static Element previousSiblingOrParent( Element next )
  {
    if( next.previousElementSibling() != null )
    {
      return next.previousElementSibling();
    }
    return next.parent();
  }

  /**
   * Check that the node has the same header number and the same text
   */
  private static boolean hasSameHeaderText( Element head1, Element head2 )
  {
    if( !HelpPageManipulationMethods.isSameHeaderLevel( head1, head2 ) )
    {
      return false;
    }
    String t1 = getHeaderText( head1 );
    String t2 = getHeaderText( head2 );
    // Exact comparison; case and whitespace differences keep sections apart.
    return t1.equals( t2 );
  }

  private static String getHeaderText( Element head )
  {
    // Uses the first non-blank direct text node unchanged, e.g. "Intro " for an h2 holding "Intro "
    // and a bold element; only without any such text node the full text is used.
    for( Node node : head.childNodes() )
    {
      if( node instanceof TextNode && !((TextNode)node).isBlank() )
      {
        return ((TextNode)node).getWholeText();
      }
    }
    return head.text();
  }

  /**
   * Remove empty wrappers from the document
   * @param document to process
   */
  public static void removeEmptyWrappers( Document document )
  {
    for( String className : List.of( "plugin_include_content", "clearer" ) )
    {
      for( Element e : document.getElementsByClass( className ) )
      {
        if( e == null )
        {
          continue;
        }
        // The first pass always moves on to the parent; climbing continues while each parent has
        // no text, removing the emptied wrappers.
        do
        {
          Element parent = e.parent();
          if( StringFunctions.isEmpty( e.text() ) )
          {
            e.remove();
          }
          e = parent;
        }
        while( e != null && StringFunctions.isEmpty( e.text() ) );
      }
    }
  }

}
