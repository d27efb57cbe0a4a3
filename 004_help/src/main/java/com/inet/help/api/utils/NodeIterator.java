/*
 * Walks jsoup elements depth first in document order. It starts after a given element and runs
 * past that element's subtree, through later siblings and ancestors' siblings, to the end of the
 * owning Document. The start element itself is never returned: the first next() yields its first
 * child, or its next sibling if it has none. hasNext, next and remove all go through findNext,
 * which reads and may change currentNode and pendingNode, so even hasNext can move the position.
 * iterator() returns this same object, so a for-each loop and code calling remove or moveTo on
 * that instance share one position.
 */
package com.inet.help.api.utils;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A iterator that can iterate over Elements. Sub nodes of the start node
 * are part of the iteration too.
 */
@InternalApi
public class NodeIterator implements Iterable<Element>, Iterator<Element>
{
    /**
     * Owning Document, found by walking up the parents; stays null when the start element is not
     * inside a Document, and then the iteration yields nothing.
     */
    private Document root;

    private Element currentNode;

    /**
     * Set only by remove: the element after the removed subtree, which the next findNext returns
     * before any walk from currentNode.
     */
    private Element pendingNode;

    /**
     * @param startNode the node to start the iteration at
     */
    public NodeIterator( Element startNode )
    {
        this.currentNode = startNode;
        if( startNode instanceof Document )
        {
            this.root = (Document)startNode;
        }
        else
        {
            Element root = startNode;
            while( root != null && !( root instanceof Document ) )
            {
                root = root.parent();
            }
            this.root = (Document)root;
        }
    }

    /**
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        return findNext( true ) != null;
    }

    /**
     * @see Iterator#remove()
     */
    @Override
    public void remove()
    {
        Element oldNode = currentNode;
        // Computed before the removal so that sibling and parent links are still in place; false
        // skips the children of the node being removed.
        pendingNode = findNext( false );
        currentNode = null;
        oldNode.remove();
    }

    /**
     * Set the iterator to the specified node
     * 
     * @param node the new current node
     */
    public void moveTo( Element node )
    {
        currentNode = node;
        pendingNode = null;
    }

    /**
     * @see Iterator#next()
     */
    @Override
    public Element next()
    {
        Element nextElement = findNext( true );
        if( nextElement == null )
        {
            throw new NoSuchElementException();
        }
        pendingNode = null;
        currentNode = nextElement;
        return currentNode;
    }

    /**
     * Searches backwards to the next {@link Element}
     * 
     * @return the previous found {@link Element} or {@code null}
     */
    public Element previous()
    {
        // After remove, first step onto the pending element, so going back starts from a node that
        // is still in the tree.
        if( pendingNode != null )
        {
            next();
            return previous();
        }
        if( currentNode == null )
        {
            throw new IllegalStateException( "Cannot go back if the end was reached" );
        }
        // Reverse document order: the element before this one is the deepest last descendant of
        // the previous sibling, else the parent, which is null above the Document.
        if( currentNode.previousElementSibling() != null )
        {
            currentNode = lastDescendant( currentNode.previousElementSibling() );
        }
        else
        {
            currentNode = currentNode.parent();
        }
        return currentNode;
    }

    private Element lastDescendant( Element current )
    {
        Elements children = current.children();
        if( children.isEmpty() )
        {
            return current;
        }
        return lastDescendant( children.get( children.size() - 1 ) );
    }

    /**
     * Finds the following element in document order.
     *
     * @param descend true if the children of the current node should be entered
     * @return the following element or {@code null}
     */
    private Element findNext( boolean descend )
    {
        if( pendingNode != null )
        {
            return pendingNode;
        }
        if( currentNode == null )
        {
            return null;
        }
        // A current element no longer under the Document, for example one removed outside
        // remove(), restarts the walk at the Document's first child; with no Document the
        // iteration ends.
        if( !isAttached( currentNode ) )
        {
            if( root != null && root.children().size() > 0 )
            {
                currentNode = root.child( 0 );
            }
            else
            {
                currentNode = null;
                return null;
            }
        }
        if( !descend || currentNode.children().size() == 0 )
        {
            if( currentNode.nextElementSibling() != null )
            {
                return currentNode.nextElementSibling();
            }
            else
            {
                Element parent = currentNode;
                // When the climb runs out of parents, foundEnd tells whether the top was the
                // Document. In that case the end is reported and currentNode is kept, so hasNext
                // stays false. A detached top instead clears currentNode.
                boolean foundEnd = parent instanceof Document;
                while( ( parent = parent.parent() ) != null )
                {
                    if( parent.nextElementSibling() != null )
                    {
                        return parent.nextElementSibling();
                    }
                    foundEnd = parent instanceof Document;
                }
                if( foundEnd )
                {
                    return null;
                }
                currentNode = null;
            }
        }
        else
        {
            // When descending, the first child is the next element in document order.
            return currentNode.child( 0 );
        }
        return null;
    }

    private boolean isAttached( Element node )
    {
        if( node == null )
        {
            return false;
        }
        if( node instanceof Document )
        {
            return true;
        }

        while( ( node = node.parent() ) != null )
        {
            if( node instanceof Document )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    @Nonnull
    public Iterator<Element> iterator()
    {
        return this;
    }
}
