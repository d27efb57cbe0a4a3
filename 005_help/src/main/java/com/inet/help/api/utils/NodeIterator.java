package com.inet.help.api.utils;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * An {@link Element} iterator which can be iterated in the order of the document. In
 * addition to the {@link Iterator} base class, this class also provides a
 * backwards iteration capability and allows to remove the current node and "move" to another
 * node.
 */
@InternalApi
public class NodeIterator implements Iterable<Element>, Iterator<Element> {


  /**
   * current is the last returned element, or null after remove() until next() or moveTo(). When
   * pending is set, next() returns it instead of computing a successor.
   */
  private Element current;
  private Element pending;

  /**
   * Creates a new iterator at the starting point startNode. Subsequent calls to {@link #next()}
   * will return element AFTER the startNode. The startNode will not be included.
   *
   * @param startNode Starting point of the iterator
   */
  public NodeIterator(Element startNode) {
    this.current = startNode;
  }

  /**
   * @return true if the next element can be obtained
   */
  @Override
  public boolean hasNext() {
    // Does not change state, but throws IllegalStateException when current has been detached from
    // a document.
    return findNext(true) != null;
  }

  /**
   * Removes the current element from the traversed tree. This will internally already advance to the
   * successor of the removed node. This means next call to {@link #next()} will return the successor
   * without "skipping" an element.
   */
  @Override
  public void remove() {
    Element toDelete = current;
    // The successor must be found before removal, because a detached node has no sibling or parent
    // to continue from. Children are skipped since they leave with the node.
    pending = findNext(false);
    current = null;
    toDelete.remove();
  }

  /**
   * Moves to a given node. This will cancel any pending node, so the next call to {@link #next()} will
   * return the successor of the given node.
   * 
   * @param element node to move to
   */
  public void moveTo(Element element) {
    this.current = element;
    this.pending = null;
  }

  /**
   * Advances to the next node in the document.
   *
   * @return the next node in the document
   * @throws NoSuchElementException if there is no next node
   */
  @Override
  public Element next() {
    Element next = findNext(true);
    if (next == null) {
      throw new NoSuchElementException();
    }
    pending = null;
    current = next;
    return current;
  }
  
  /**
   * Moves one step back. A subsequent call to {@link #next()} will return the element that was current before this call.
   * An exception is thrown if the end of the iteration was reached. For more information take a look at {@link #next()}.
   *
   * @return the previous node in the document
   */
  public Element previous() {
    // A pending successor left by remove() is consumed first, so stepping back lands on the
    // element before it.
    if (pending != null) {
      next();
      return previous();
    }

    if (current == null) {
      throw new IllegalStateException("Cannot go back if the end was reached");
    }

    // Reverse pre-order: the deepest last descendant of the previous sibling, or the parent if
    // there is no previous sibling.
    if (current.previousElementSibling() == null) {
      current = current.parent();
    } else {
      current = deepestLastChild(current.previousElementSibling());
    }
    return current;
  }

  private Element deepestLastChild(Element element) {
    Elements children = element.children();
    if (children.isEmpty()) {
      return element;
    }

    return deepestLastChild(children.get(children.size() - 1));
  }

  /**
   * @param enterChildren if true, the first child of the current node will be returned if it has children
   * @return the next element or null if there is no next element
   */
  private Element findNext(boolean enterChildren) {
    if (pending != null) {
      return pending;
    }

    if (current == null) {
      return null;
    }

    // Pre-order: first child, then next sibling, then the next sibling of the nearest ancestor
    // that has one.
    if (enterChildren && current.children().size() > 0) {
      return current.child(0);
    }

    if (current.nextElementSibling() != null) {
      return current.nextElementSibling();
    }

    // Running out of ancestors is the normal end only if the top is a Document. Any other top
    // means current is not in a document.
    boolean wasInDocument = current instanceof Document;
    Element parentSearch = current;
    while ((parentSearch = parentSearch.parent()) != null) {
      if (parentSearch.nextElementSibling() != null) {
        return parentSearch.nextElementSibling();
      }
      wasInDocument = parentSearch instanceof Document;
    }

    if (wasInDocument) {
      return null;
    }

    throw new IllegalStateException(
            String.format("The current node %s was removed from the document, cannot continue with iteration.", current.nodeName())
    );
  }

  @Override
  public Iterator<Element> iterator() {
    // Returns itself, so a for-each loop continues from the current position and can run only
    // once.
    return this;
  }
}
