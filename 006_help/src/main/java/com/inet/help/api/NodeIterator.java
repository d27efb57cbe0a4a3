package com.inet.help.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This is an iterator which iterates over the elements following the start node in document order. In contrast to
 * a plain traversal this Iterator supports {@link #remove()}.
 */
public class NodeIterator implements Iterable<Element>, Iterator<Element>
{

    private Element currentNode;

    /**
     * Set only by remove(). It holds the element after the removed subtree and is returned by the
     * next call to next().
     */
    private Element pendingNode;

    /**
     * @param startNode an element from which the iterator will start. This must not be null.
     */
    public NodeIterator( Element startNode )
    {
        this.currentNode = startNode;
    }

    @Override
    public boolean hasNext()
    {
        // Looks ahead without moving, so hasNext() can be called any number of times.
        return findNext( true ) != null;
    }

    @Override
    public void remove()
    {
        Element toRemove = currentNode;
        // Computed before detaching, because a removed node has no parent or siblings left to
        // navigate from. Its children are skipped since they are removed with it.
        pendingNode = findNext( false );
        // With no current node, previous() works only through the pending node.
        currentNode = null;

        toRemove.remove();
    }

    /**
     * Moves this iterator to the given element. The next time you call {@link #next()} will return elements from the
     * given.
     * 
     * @see #previous()
     */
    public void moveTo( Element next )
    {
        this.currentNode = next;
        // Clears any pending node, so an earlier remove() no longer affects the position.
        this.pendingNode = null;
    }

    @Override
    public Element next()
    {
        Element next = findNext( true );
        if( next == null )
        {
            throw new NoSuchElementException();
        }
        pendingNode = null;
        currentNode = next;
        return next;
    }

    /**
     * Moves this iterator back to the previous element in document order.
     * 
     * @return the previous element
     * @see #moveTo(Element)
     */
    public Element previous()
    {
        // After remove(), the result is the element just before the pending one in document order.
        if( pendingNode != null )
        {
            // do the next and then go one back because remove was called
            next();
            return previous();
        }
        if( currentNode == null )
        {
            throw new IllegalStateException( "Cannot go back if the end was reached" );
        }

        // In document order, the previous element is the deepest last descendant of the previous
        // sibling, or the parent if there is no sibling.
        if( currentNode.previousElementSibling() != null )
        {
            currentNode = lastDescendant( currentNode.previousElementSibling() );
            return currentNode;
        }

        currentNode = currentNode.parent();
        return currentNode;
    }

    private Element lastDescendant( Element el )
    {
        Elements children = el.children();
        if( children.isEmpty() )
        {
            return el;
        }
        return lastDescendant( children.get( children.size() - 1 ) );
    }

    // finds the next element without changing the current state
    private Element findNext( boolean down )
    {
        if( pendingNode != null )
        {
            return pendingNode;
        }
        if( currentNode == null )
        {
            return null;
        }
        // With down set to false, the current node's subtree is skipped.
        if( down && currentNode.children().size() > 0 )
        {
            return currentNode.child( 0 );
        }
        if( currentNode.nextElementSibling() != null )
        {
            return currentNode.nextElementSibling();
        }
        Element parent = currentNode;
        // Tracks whether the topmost ancestor reached is a Document. A normal walk ends there once
        // the document is exhausted.
        boolean noRoot = ! ( parent instanceof Document );
        // go up but give up at null parent which means we reached the root
        while( ( parent = parent.parent() ) != null )
        {
            if( parent.nextElementSibling() != null )
            {
                return parent.nextElementSibling();
            }

            noRoot = ! ( parent instanceof Document );
        }
        if( noRoot )
        {
            // The topmost parent is not a document, so the current node was removed from it
            throw new IllegalStateException( String.format( "The current node %s was removed from the document, cannot continue with iteration.",
                                                            currentNode.nodeName() ) );
        }

        // Normal end: the walk climbed to the Document without finding a following element.
        return null;
    }

    @Override
    public Iterator<Element> iterator()
    {
        // Returns itself, so a for-each loop shares this iterator's state and runs only once.
        return this;
    }
}
