package com.inet.help.api.utils;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * An iterator which allows more advanced navigations than the one from {@link Iterator}.
 */
@InternalApi
public class NodeIterator implements Iterable<Element>, Iterator<Element> {

    private Element currentNode;

    private Element pendingNode;

    private Document document;

    /**
     * Creates a new {@link NodeIterator}.
     * 
     * @param startNode the node to start, can also be a document
     */
    public NodeIterator( Element startNode )
    {
        // The start node itself is never returned by next(). The first call to next() yields its
        // first child, or else the next element after it in document order.
        this.currentNode = startNode;
        if( startNode instanceof Document )
        {
            document = (Document)startNode;
        }
        else
        {
            // Walks up to the owning Document. For a detached tree, document stays null.
            Element parent = startNode;
            while( parent != null && !(parent instanceof Document) )
            {
                parent = parent.parent();
            }
            document = (Document)parent;
        }
    }

    /**
     * Check if we can navigate to the next element.
     * 
     * @return true if the {@link #next()} will not throw an {@link NoSuchElementException}.
     */
    @Override
    public boolean hasNext()
    {
        // This does not advance the iterator, so calling it repeatedly has no side effect.
        return nextElement( true ) != null;
    }

    /**
     * Remove the current element from the document. The next element is staged even before the data is removed to allow
     * data removal while iteration.
     * 
     * {@inheritDoc}
     */
    @Override
    public void remove()
    {
        // The next element is computed without stepping into children, so the children of the
        // removed node are skipped. It must be computed before stage.remove(), while the sibling
        // and parent links still exist.
        Element stage = currentNode;
        pendingNode = nextElement( false );
        // With currentNode null, only pendingNode can drive further iteration.
        currentNode = null;
        stage.remove();
    }

    /**
     * Move the NodeIterator to a different node, without returning the nodes in between.
     * 
     * @param node the node to move to
     */
    public void moveTo( Element node )
    {
        // Clearing pendingNode makes the next call continue from the first child of node, not from
        // a node staged by remove().
        this.currentNode = node;
        this.pendingNode = null;
    }

    /**
     * Move the iterator to the next element.
     * 
     * @return the next element
     * @throws NoSuchElementException if the current element is the last element
     */
    @Override
    public Element next()
    {
        Element nextNode = nextElement( true );
        if( nextNode == null )
        {
            throw new NoSuchElementException();
        }
        pendingNode = null;
        currentNode = nextNode;
        return nextNode;
    }

    /**
     * Move the iterator to the previous element
     * 
     * @return the previous element
     * @throws IllegalStateException if the end was reached
     */
    public Element previous()
    {
        // After remove(), the iterator first advances to the staged node. It then returns the
        // element before that node in document order.
        if( pendingNode != null )
        {
            next();
            return previous();
        }
        if( currentNode == null )
        {
            throw new IllegalStateException( "Cannot go back if the end was reached" );
        }
        // Reverse document order: the deepest last descendant of the previous sibling, or else the
        // parent. At the top this parent may be the Document itself.
        if( currentNode.previousElementSibling() != null )
        {
            return currentNode = lastDescendant( currentNode.previousElementSibling() );
        }
        return currentNode = currentNode.parent();
    }

    private Element lastDescendant( Element nextNode )
    {
        Elements children = nextNode.children();
        if( children.isEmpty() )
        {
            return nextNode;
        }
        // Always descends into the last child until reaching a leaf.
        return lastDescendant( children.get( children.size() - 1 ) );
    }

    /**
     * Get the next element.
     * 
     * @param remove true to step into the children of the current node, false to skip them
     * @return the next element or null if there is none
     */
    private Element nextElement( boolean remove )
    {
        // A node staged by remove() takes priority over navigation.
        if( pendingNode != null )
        {
            return pendingNode;
        }
        if( currentNode == null )
        {
            return null;
        }
        // If the current node was detached by other code, iteration restarts at the document's
        // first child. Elements already visited may then be returned again.
        if( !isInDocument( currentNode ) )
        {
            // With no owning document, or an empty one, the iterator ends for good.
            if( document == null || document.children().size() <= 0 )
            {
                currentNode = null;
                return null;
            }
            else
            {
                currentNode = document.child( 0 );
            }
        }
        if( remove && currentNode.children().size() > 0 )
        {
            return currentNode.child( 0 );
        }

        if( currentNode.nextElementSibling() != null )
        {
            return currentNode.nextElementSibling();
        }
        // Climbs the ancestors to find the nearest one that has a following sibling.
        Element parent = currentNode;
        boolean isDocument = parent instanceof Document;
        while( (parent = parent.parent()) != null )
        {
            if( parent.nextElementSibling() != null )
            {
                return parent.nextElementSibling();
            }
            isDocument = parent instanceof Document;
        }
        // When the topmost ancestor is a Document, currentNode is kept, so previous() still works
        // after the last element. In a detached tree the iterator is ended instead.
        if( isDocument )
        {
            return null;
        }
        currentNode = null;
        return null;
    }

    private boolean isInDocument( Element element )
    {
        if( element == null )
        {
            return false;
        }
        if( element instanceof Document )
        {
            return true;
        }
        Element parent = element;
        while( (parent = parent.parent()) != null )
        {
            if( parent instanceof Document )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the iterator for this instance.
     */
    @Nonnull
    @Override
    public Iterator<Element> iterator()
    {
        // This returns itself, so iteration is a single pass: a second for-each continues where
        // the first one stopped.
        return this;
    }
}
