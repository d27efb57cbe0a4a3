package com.inet.help.api;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Provides an {@link Iterator} that iterates in depth-first order across the elements of a JSoup document or element.
 * <p>
 * The {@link #remove()} method removes the current element from the document and continues with the element following
 * it; {@link #previous()} iterates backwards.
 */
@InternalApi
public class NodeIterator implements Iterable<Element>, Iterator<Element>
{

  private Element currentNode;

  /**
   * Set only by remove(). It holds the next node while currentNode is null and is cleared by
   * next() and moveTo().
   */
  private Element lookaheadNode;

  /**
   * Creates a {@link NodeIterator}.
   *
   * @param startNode Specifies the root {@link Element} of the iteration.
   */
  public NodeIterator( Element startNode )
  {
    // The start element itself is never returned by next(). Iteration begins with its first child
    // and continues past its subtree into the rest of the document.
    currentNode = startNode;
  }

  @Override
  public boolean hasNext()
  {
    // Does not move the iterator.
    return findNextNode( true ) != null;
  }

  @Override
  public void remove()
  {
    // remove() needs a current node from next(), previous() or moveTo(); a second call in a row
    // has none.
    Element nodeToRemove = currentNode;
    // remember the next node before the current one is removed, its children are skipped
    lookaheadNode = findNextNode( false );
    currentNode = null;
    nodeToRemove.remove();
  }

  /**
   * Sets the current position of the iterator to the given node.
   * <p>
   * Beware the iterator may not be correct after using this method!
   *
   * @param node the new current node
   */
  public void moveTo( Element node )
  {
    currentNode = node;
    lookaheadNode = null;
  }

  @Override
  public Element next()
  {
    Element result = findNextNode( true );
    if( result == null )
    {
      throw new NoSuchElementException();
    }
    lookaheadNode = null;
    currentNode = result;
    return result;
  }

  /**
   * Use this method to iterate backwards. Note that the algorithm used to iterate backwards is different than the
   * algorithm used to iterate forward. If you mix {@link #previous()} and {@link #next()} operations then you might
   * skip or iterate some elements twice.
   * 
   * @return the previous element.
   */
  public Element previous()
  {
    if( lookaheadNode != null )
    {
      next();
      // A pending lookahead is consumed first, then the step back is taken from that node.
      return previous();
    }

    if( currentNode == null )
    {
      throw new IllegalStateException( "Cannot go back if the end was reached" );
    }

    if( currentNode.previousElementSibling() != null )
    {
      // Reverse pre-order: the element before a node is the deepest last descendant of its
      // previous sibling.
      currentNode = lastDescendant( currentNode.previousElementSibling() );
    }
    else
    {
      // At the topmost node the parent is null, so the result is null and the next call throws.
      currentNode = currentNode.parent();
    }
    return currentNode;
  }

  private Element lastDescendant( Element node )
  {
    Elements elements = node.children();
    if( elements.isEmpty() )
    {
      return node;
    }
    return lastDescendant( elements.get( elements.size() - 1 ) );
  }

  private Element findNextNode( boolean traverseChildren )
  {
    if( lookaheadNode != null )
    {
      // return the node stored by the lookahead
      return lookaheadNode;
    }

    if( currentNode == null )
    {
      // We reached the end of the list, exit out.
      return null;
    }

    // Pre-order: a node's children come before its next sibling.
    if( traverseChildren && currentNode.children().size() > 0 )
    {
      // Descend one level if required.
      return currentNode.child( 0 );
    }

    // continue with the next sibling
    if( currentNode.nextElementSibling() != null )
    {
      return currentNode.nextElementSibling();
    }

    // Iterate back up to parent if we've reached the end:
    Element parent = currentNode;
    // Tracks whether the topmost ancestor reached is a Document. A chain ending at a plain element
    // counts as detached, so iterating a tree outside a Document throws at its end.
    boolean continueSearch = parent instanceof Document;
    while( (parent = parent.parent()) != null )
    {
      if( parent.nextElementSibling() != null )
      {
        return parent.nextElementSibling();
      }
      continueSearch = parent instanceof Document;
    }

    if( !continueSearch )
    {
      throw new IllegalStateException( String.format( "The current node %s was removed from the document, "
                                                      + "cannot continue with iteration.",
                                                      currentNode.nodeName() ) );
    }

    // No more results available.
    return null;
  }

  @Override
  public Iterator<Element> iterator()
  {
    // Returns itself, so the iteration state is shared and it can be walked only once.
    return this;
  }

}
