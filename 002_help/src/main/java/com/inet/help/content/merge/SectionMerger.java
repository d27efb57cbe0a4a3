package com.inet.help.content.merge;

import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.NodeIterator;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * This class is responsible for merging sections with the same header. We try to integrate sub sections into respectively higher/more general
 * sections. The merging occurs in a best effort way, no guarantees for success are provided.
 */
public class SectionMerger {

  /**
   * Merge sections in the given html document.
   * 
   * @param doc document of html
   */
  public static void mergeSections( Document doc ) {
    normalizeSections(doc);
  }

  private static void normalizeSections( Element el ) {
    List<Element> toRemove = new ArrayList<>();
    NodeIterator iter = new NodeIterator(el);
    for (Element e : iter) {
      // For each header, later headers with the same level and text under the same parent header
      // are merged into it and removed, so the first occurrence survives.
      if (HelpPageManipulationMethods.isHeaderNode(e)) {
        // Check if has other header with the same title that we can merge
        // Synchronize iteration over nodes with nodeIterator to ensure structure validity
        NodeIterator childIter = new NodeIterator(e);
        while (childIter.hasNext()) {
          Element child = childIter.next();
          if (isSameHeaderText(e, child) && isSameParentSection(e, child)) {
            // Merge Sections!
            mergeSectionInto(e, child);
            HelpPageManipulationMethods.removeSectionNodes(child, childIter);
          }
        }
      } else if (e.nodeName().equals("div") && "dokuwiki".equalsIgnoreCase(e.className())) {
        if (e.children().isEmpty()) {
          toRemove.add(e); // remove empty divs later, removing them now may invalidate the iteration
        }
      }
    }
    toRemove.forEach(e -> e.remove());
  }

  /**
   * Moves the content of child's section into parent's section. Sub-headers of child merge
   * recursively into equally named sub-headers of parent or are appended. A header at child's
   * level or higher ends the child section.
   */
  private static void mergeSectionInto( Element parent, Element child ) {
    // Move the nodes of the child section into the parent section
    NodeIterator childIter = new NodeIterator(child);
    while (childIter.hasNext()) {
      Element c = childIter.next();
      if (!HelpPageManipulationMethods.isHeaderNode(c)) {
        // Content that can be merged
        if (hasContent(c)) {
          // Check if already found, only then merge into
          boolean isNewNode = true;
          // For an h1 parent, content is moved only when isNewNode stays true.
          boolean isHeaderSectionWithoutContent = HelpPageManipulationMethods.getHeaderNumber(parent) == 1;
          // Only move below last node with content if no merge target can be found
          for (Element p : new NodeIterator(parent)) {
            if (HelpPageManipulationMethods.isHeaderNode(p)) {
              // End search at the next header
              break;
            }
            if (p.equals(c)) {
              // If we find our sub-section again, we have to move to the end of that section because it's already there
              break;
            }
            if (!containsDescendant(parent.parent(), p)) {
              // End search if there are no more current direct siblings
              break;
            }
            if (hasContent(p)) {
              // End search if we find any other node with content
              isNewNode = false;
              break;
            }
          }
          // New content goes directly after the parent header.
          if (isNewNode) {
            // Integrate into current item. (opposed to below all nested elements)
            moveSectionNodesAfter(c, parent, childIter);
          } else if (!isHeaderSectionWithoutContent) {
            // move into the correct subsection of current header (if that exists)
            boolean foundNestedSection = false;
            // Otherwise the content goes after the element preceding the parent's first
            // sub-header. That is the end of the parent's own text, ahead of its sub-sections.
            for (Element p : new NodeIterator(parent)) {
              if (HelpPageManipulationMethods.isHeaderNode(p)) {
                // Try to find target section for the content
                if (p.previousElementSibling() != null) {
                  // Move after previous element (not header section but directly the corresponding position)
                  moveSectionNodesAfter(c, p.previousElementSibling(), childIter);
                  foundNestedSection = true;
                }
                break;
              }
            }
            if (!foundNestedSection) {
              // Just move it into our sub-section as last element (if nothing better could be found)
              moveSectionNodesBefore(c, parent, childIter);
            }
          }
        }
      } else if (HelpPageManipulationMethods.isSameOrHigherHeaderNumber(child, c)) {
        // End search if reached a higher or same header level which is not the sub header we search
        break;
      } else {
        // Does current section have a similar sub-section?
        // If yes merge, else append
        Element subSection = null;
        for (Element p : new NodeIterator(parent)) {
          if (HelpPageManipulationMethods.isHeaderNode(p)) {
            // A header at parent's level or higher marks the end of the parent section, so the
            // search stops there.
            if (HelpPageManipulationMethods.isSameOrHigherHeaderNumber(parent, p)) {
              // If reached a higher or same header level which is not the sub header we search -> end
              break;
            }
            if (isSameHeaderText(p, c)) {
              // We found a sub section with the same header text
              subSection = p;
              break;
            }
          }
        }
        if (subSection != null) {
          // Recursion merges deeper levels the same way before the emptied sub-section is removed.
          mergeSectionInto(subSection, c);
          HelpPageManipulationMethods.removeSectionNodes(c, childIter);
        } else {
          // Just append it to our current section
          moveSectionNodesBefore(c, parent, childIter);
        }

      }
    }

  }

  private static boolean hasContent( Element el ) {
    if (HelpPageManipulationMethods.isHeaderNode(el)) {
      return false;
    }
    // Non-blank own text counts. Otherwise an img, table, ul or ol element counts, or an element
    // wrapping exactly one of these.
    if (el.ownText().trim().length() > 0) {
      return true;
    }
    for (String s : new String[]{"img", "table", "ul", "ol"}) {
      if (s.equalsIgnoreCase(el.nodeName().trim()) || el.children().size() == 1 && s.equalsIgnoreCase(el.child(0).nodeName())) {
        return true;
      }
    }
    for (Element c : el.children()) {
      // A header among the children ends the search with false, even if later children have
      // content.
      if (HelpPageManipulationMethods.isHeaderNode(c)) {
        return false;
      }
      if (hasContent(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if searchRoot lies anywhere below n, with n itself excluded.
   */
  private static boolean containsDescendant( Element n, Element searchRoot ) {
    for (Element c : n.children()) {
      if (c.equals(searchRoot) || containsDescendant(c, searchRoot)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isSameParentSection( Element e1, Element e2 ) {
    // This is an identity comparison: both headers must resolve to the very same element, or both
    // to null.
    return findParentHeader(e1) == findParentHeader(e2);
  }

  /**
   * Walks back through previous siblings and then up to parents until it meets a header with a
   * smaller number, i.e. a higher level. It returns null when there is none, so top-level headers
   * count as sharing one parent section.
   */
  private static Element findParentHeader( Element el ) {
    int h = HelpPageManipulationMethods.getHeaderNumber(el);
    if (h == -1) {
      throw new IllegalArgumentException("Given node must be a header node!");
    }
    Element prev = el;
    while ((prev = previousOrParent(prev)) != null) {
      if (HelpPageManipulationMethods.isHeaderNode(prev)) {
        int hs = HelpPageManipulationMethods.getHeaderNumber(prev);
        if (hs != -1 && hs < h) {
          // There is a parent higher level header available, just join with that
          return prev;
        }
      }
    }
    return prev;
  }

  private static Element previousOrParent( Element e ) {
    return e.previousElementSibling() != null ? e.previousElementSibling() : e.parent();
  }

  private static void moveSectionNodesAfter( Element child, Element parent, NodeIterator iter ) {
    List<Element> sectionNodes = HelpPageManipulationMethods.getSectionNodesWithText(child);
    detachSectionNodes(sectionNodes, iter);

    // Insert directly after the given element
    Element lastChild = parent.parent();
    Element elAfter = parent.nextElementSibling();
    lastChild.insertChildren(elAfter == null ? -1 : elAfter.siblingIndex(), sectionNodes);
  }

  private static void moveSectionNodesBefore( Element child, Element parent, NodeIterator iter ) {
    List<Element> outer = HelpPageManipulationMethods.getMostOuterSectionNodes(child);
    detachSectionNodes(outer, iter);

    // Append at end of parent section
    Element last = HelpPageManipulationMethods.findLastMostOuterElementOfSection(parent);
    Element lastChild = last.parent();
    Element elAfter = last.nextElementSibling();
    lastChild.insertChildren(elAfter == null ? -1 : elAfter.siblingIndex(), outer);
  }

  private static List<Element> detachSectionNodes( List<Element> sectionNodes, NodeIterator iter ) {
    if (sectionNodes.size() > 0) {
      // Remove from current parent one by one (keeping the structure valid for further iteration)
      iter.moveTo(sectionNodes.get(sectionNodes.size() - 1));
      iter.remove();
      for (int i = 0; i < sectionNodes.size() - 1; i++) {
        sectionNodes.get(i).remove();
      }
    }
    return sectionNodes;
  }

  private static boolean isSameHeaderText( Element h1, Element h2 ) {
    if (!HelpPageManipulationMethods.isSameHeaderLevel(h1, h2)) {
      return false;
    }
    // The comparison is exact and case-sensitive, and surrounding whitespace counts.
    return getHeaderText(h1).equals(getHeaderText(h2));
  }

  /**
   * Uses the first direct text node, e.g. "Intro" in <h2><a id="x"></a>Intro</h2>. Only a header
   * without direct text falls back to its full text.
   */
  private static String getHeaderText( Element el ) {
    for (Node n : el.childNodes()) {
      if (n instanceof TextNode) {
        return ((TextNode)n).getWholeText();
      }
    }
    // Fallback
    return el.text();
  }
}
