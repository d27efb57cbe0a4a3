package com.inet.help.content.merge;

import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Merges sections with the same header level and text to one section by moving
 * the elements from one section into the other.
 */
public class SectionMerger {
  /**
   * Processes any section in the document. If two sections are duplicated it
   * merges them into one section
   * 
   * @param doc document to be processed
   */
  public static void cleanHelpContent(Document doc) {
    processHeaderSections(doc);
  }

  /**
   * Processes all header nodes. For each of the header node we search
   * for other header nodes below the current header, which are considered
   * duplicates.<br/>
   * We then merge the section of the duplicated nodes, i.e. the content until
   * the next relevant header node.<br/>
   * A header node is similar if the text is the same and the parent header node
   * is the same.
   * 
   * @param element the element to start the traversal
   */
  private static void processHeaderSections(Element element) {
    // Empty dokuwiki divs are removed only after the loop, so the iterator is never left on a
    // detached node.
    List<Element> emptyDivElements = new ArrayList<>();

    NodeIterator nodeIterator = new NodeIterator(element);
    while (nodeIterator.hasNext()) {
      Element node = nodeIterator.next();
      if (HelpPageManipulationMethods.isHeaderNode(node)) {
        // Search for other headers below the current
        NodeIterator fastForwardIterator = new NodeIterator(node);
        while (fastForwardIterator.hasNext()) {
          Element nextNode = fastForwardIterator.next();

          // A duplicate has the same level, the same header text and the same parent header. Two
          // "Options" h3 under one h2 are merged; under different h2 headers both are kept.
          if (isSameHeaderText(node, nextNode) && hasSameHeaderParent(node, nextNode)) {
            // Move the content of the duplicate section into the existing one
            mergeSectionBody(node, nextNode);

            // Cleanly remove the whole section
            HelpPageManipulationMethods.removeSectionNodes(nextNode, fastForwardIterator);
          }
        }
      } else if (node.nodeName().equals("div") && "dokuwiki".equalsIgnoreCase(node.className())) {
        // Remember empty dokuwiki divs for removal
        if (node.children().isEmpty()) {
          emptyDivElements.add(node);
        }
      }
    }

    // Remove the empty dokuwiki divs
    for (Element empty : emptyDivElements) {
      empty.remove();
    }
  }
  
  private static void mergeSectionBody( Element existingHeaderNode, Element nodeToMerge )
  {
    NodeIterator nodeIterator = new NodeIterator(nodeToMerge);
    while (nodeIterator.hasNext()) {
      Element node = nodeIterator.next();
      if (!HelpPageManipulationMethods.isHeaderNode(node)) {
        if (!hasContentText(node)) {
          // Skip any element without content
          continue;
        }

        boolean allIsEmpty = true;

        // For an h1 target that already has content, the duplicate's content is not moved, so it
        // is removed with the duplicate section by the caller.
        boolean firstHeader = HelpPageManipulationMethods.getHeaderNumber(existingHeaderNode) == 1;
        NodeIterator emptyCheckIterator = new NodeIterator(existingHeaderNode);
        // Checks the existing section up to its next header, the candidate itself, or the first
        // node outside the header's parent.
        for (Element emptyCheckNode : emptyCheckIterator) {
          if (HelpPageManipulationMethods.isHeaderNode(emptyCheckNode) || emptyCheckNode.equals(node) || !containsElement(existingHeaderNode.parent(), emptyCheckNode)) {
            // stop at the next header, the node itself or outside of the parent
            break;
          }

          if (hasContentText(emptyCheckNode)) {
            allIsEmpty = false;
            break;
          }
        }

        // If the existing section is empty, the content goes directly after its header.
        if (allIsEmpty) {
          moveSectionAfter(node, existingHeaderNode, nodeIterator);
        } else if (!firstHeader) {
          boolean inserted = false;
          NodeIterator insertIterator = new NodeIterator(existingHeaderNode);
          // Otherwise the content is inserted after the sibling just before the first later
          // header. If that header has no previous sibling, or no later header exists, the content
          // is appended at the section end.
          for (Element insertNode : insertIterator) {
            if (!HelpPageManipulationMethods.isHeaderNode(insertNode)) {
              continue;
            }

            if (insertNode.previousElementSibling() != null) {
              // Insert the content right before the next header
              moveSectionAfter(node, insertNode.previousElementSibling(), nodeIterator);
              inserted = true;
            }
            break;
          }

          if (!inserted) {
            // No place before a following header, so append the content
            // at the end of the existing section
            moveSectionToEnd(node, existingHeaderNode, nodeIterator);
          }
        }

      } else {
        // A header of the same or higher level than the duplicate ends its section.
        if (HelpPageManipulationMethods.isSameOrHigherHeaderNumber(nodeToMerge, node)) {
          // End of section
          break;
        }

        // A subheader is matched by text against subheaders of the existing section and merged
        // recursively. Without a match, the whole subsection is appended to the existing section.
        Element parent = null;
        NodeIterator headerIterator = new NodeIterator(existingHeaderNode);
        for (Element parentNodeCandidate : headerIterator) {
          if (!HelpPageManipulationMethods.isHeaderNode(parentNodeCandidate)) {
            continue;
          }

          if (HelpPageManipulationMethods.isSameOrHigherHeaderNumber(existingHeaderNode, parentNodeCandidate)) {
            break;
          }

          if (isSameHeaderText(parentNodeCandidate, node)) {
            parent = parentNodeCandidate;
            break;
          }
        }

        if (parent != null) {
          mergeSectionBody(parent, node);
          HelpPageManipulationMethods.removeSectionNodes(node, nodeIterator);
        } else {
          moveSectionToEnd(node, existingHeaderNode, nodeIterator);
        }
      }
    }
  }

  /**
   * Checks if the given element has some visual text as content. This is true if
   * the element has text. In addition to that it is also true if
   * it is a tag for table, image, or list.
   */
  private static boolean hasContentText(Element element) {
    // Headers never count as content, and the scan over children stops at the first child header.
    if (HelpPageManipulationMethods.isHeaderNode(element)) {
      return false;
    }

    if (element.ownText().trim().length() > 0) {
      return true;
    }

    // img, table, ul and ol count as content without any text, both as the element itself and as
    // its only child.
    for (String tag : new String [] {"img", "table", "ul", "ol"}) {
      if (tag.equalsIgnoreCase(element.nodeName().trim())) {
        // The tag is the current tag, return true
        return true;
      } else if (element.children().size() == 1 && tag.equalsIgnoreCase(element.child(0).nodeName())) {
        // The tag is a direct child, return true
        return true;
      }
    }

    for (Element child : element.children()) {
      if (HelpPageManipulationMethods.isHeaderNode(child)) {
        break;
      }

      if (hasContentText(child)) {
        return true;
      }
    }

    return false;
  }

  /**
   * @param parent parent node to start the search
   * @param child child element to search for
   * @return true if the given child element is a child under the parent or has
   *         any child within
   */
  private static boolean containsElement(Element parent, Element child) {
    for (Element element : parent.children()) {
      if (element.equals(child)) {
        return true;
      }

      if (containsElement(element, child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if two given header nodes have the same parent header node
   */
  private static boolean hasSameHeaderParent(Element header1, Element header2) {
    Element parent1 = findParentHeader(header1);
    Element parent2 = findParentHeader(header2);
    // Compared by identity. Two headers without any parent header both yield null and count as
    // siblings.
    return parent1 == parent2;
  }

  /**
   * Returns the parent header of the given element or null if there isn't any
   * parent element
   *
   * @throws IllegalArgumentException If given node is not a header
   */
  private static Element findParentHeader(Element child) {
    int childHeaderLevel = HelpPageManipulationMethods.getHeaderNumber(child);
    if (childHeaderLevel == -1) {
      throw new IllegalArgumentException("Given node must be a header node!");
    }

    Element parent = child;
    // Walks backwards through previous siblings and parents, without entering the siblings'
    // children. It stops at the first header with a smaller number; an h3 finds the nearest
    // preceding h2 or h1. Returns null at the top.
    while ((parent = previousOrParent(parent)) != null) {
      if (!HelpPageManipulationMethods.isHeaderNode(parent)) {
        continue;
      }

      int headerNumber = HelpPageManipulationMethods.getHeaderNumber(parent);
      if (headerNumber != -1 && headerNumber < childHeaderLevel) {
        break;
      }
    }
    return parent;
  }

  /**
   * Returns the previous element sibling of the given element or in case the
   * sibling is null, the parent. If the given element does not have a sibling or
   * a parent null is returned.
   */
  private static Element previousOrParent(Element element) {
    if (element.previousElementSibling() != null) {
      return element.previousElementSibling();
    }

    return element.parent();
  }

  /**
   * Moves the given node and its section directly after the given anchor node,
   * which can be located at a different depth.
   *
   * @param headerToMove node which should be moved
   * @param sectionAnchor anchor node to position the moved nodes after
   * @param nodeIterator an iterator to select the correct node for the next
   *          iteration
   */
  private static void moveSectionAfter(Element headerToMove, Element sectionAnchor, NodeIterator nodeIterator) {
    List<Element> sectionNodesWithText = HelpPageManipulationMethods.getSectionNodesWithText(headerToMove);
    // Nodes are detached before insertion. The last one is removed through the iterator so it
    // continues after the moved section.
    detachAllButLast(sectionNodesWithText, nodeIterator);

    Element anchorParent = sectionAnchor.parent();
    Element anchorNext = sectionAnchor.nextElementSibling();
    // -1 appends at the end of the anchor's parent.
    anchorParent.insertChildren(anchorNext == null ? -1 : anchorNext.siblingIndex(), sectionNodesWithText);
  }

  /**
   * Moves the given node and its section to the end of the section of the anchor.
   *
   * @param headerToMove node which should be moved
   * @param sectionAnchor header node whose section end is the new position
   * @param nodeIterator an iterator to select the correct node for the next
   *          iteration
   */
  private static void moveSectionToEnd(Element headerToMove, Element sectionAnchor, NodeIterator nodeIterator) {
    List<Element> sectionNodes = HelpPageManipulationMethods.getMostOuterSectionNodes(headerToMove);
    detachAllButLast(sectionNodes, nodeIterator);

    Element anchorLast = HelpPageManipulationMethods.findLastMostOuterElementOfSection(sectionAnchor);
    Element anchorParent = anchorLast.parent();
    Element anchorNext = anchorLast.nextElementSibling();
    anchorParent.insertChildren(anchorNext == null ? -1 : anchorNext.siblingIndex(), sectionNodes);
  }

  /**
   * Detaches all given nodes from the document. The last node is removed through
   * the iterator, so that the iteration continues with its successor.
   */
  private static List<Element> detachAllButLast(List<Element> nodes, NodeIterator nodeIterator) {
    if (nodes.size() > 0) {
      // moveTo drops any pending node. remove() then computes the successor of the last node while
      // it is still attached.
      nodeIterator.moveTo(nodes.get(nodes.size() - 1));
      nodeIterator.remove();
      for (int i = 0; i < nodes.size() - 1; i++) {
        nodes.get(i).remove();
      }
    }

    return nodes;
  }

  /**
   * Checks if two header elements have the same header level and header text
   */
  private static boolean isSameHeaderText(Element node1, Element node2) {
    if (!HelpPageManipulationMethods.isSameHeaderLevel(node1, node2)) {
      return false;
    }

    String text1 = getHeaderText(node1);
    String text2 = getHeaderText(node2);

    return text1.equals(text2);
  }

  /**
   * Gets the text of the first non-blank text node of a header element, or its whole text if there is none
   */
  private static String getHeaderText(Element element) {
    for (Node node : element.childNodes()) {
      if (node instanceof TextNode && !((TextNode)node).isBlank()) {
        // Only the first non-blank direct text node is compared. "<h2>Foo <b>x</b></h2>" and "<h2>Foo
        // <i>y</i></h2>" both give "Foo " and count as equal.
        return ((TextNode)node).getWholeText();
      }
    }
    // Used only when the header has no non-blank direct text node.
    return element.text();
  }
}
