package com.inet.help.content.merge;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.NodeIterator;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Flexible method to keep or filter out sections that are restricted to a product. A section determines if it is restricted to a specific product if it
 * uses one or more class attributes that start with "product_" following the technical name of the product. All lower case with no spaces and
 * i-net replaced by an empty string.<br>
 * Examples:
 * 
 * <pre>
 * &lt;div class="product_help"&gt;&lt;h3&gt;Title&lt;/h3&gt;...&lt;/div&gt;
 * &lt;div class="do_not_print product_help product_clusterserver"&gt;&lt;h3&gt;Title&lt;/h3&gt;&lt;/div&gt;
 * </pre>
 */
public class ProductSectionProcessor implements HelpPageContentProcessor {

  /**
   * Create new instance.
   */
  public ProductSectionProcessor() {
    // public constructor
  }

  /**
   * Get the name of the Web Application.
   *
   * @return application name
   */
  protected String getApplicationName2() {
    ApplicationDescription description = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
    return description.getApplicationName();
  }

  private String getAppNameKey() {
    // Lower-casing comes first so that every capitalisation of "i-net" is removed. "i-net Example
    // Server" becomes "exampleserver", which class "product_exampleserver" matches.
    return getApplicationName2().toLowerCase().replace("i-net", "").replace(" ", "");
  }

  @Override
  public void process(String helpKey, Document helpPage, List<HelpPage> pages, Locale locale) {
    NodeIterator iter = new NodeIterator(helpPage);
    for (Element node : iter) {
      if (isForeignProductSection(node)) {
        // The iterator is passed along so that removing the section stays in step with the running
        // loop.
        HelpPageManipulationMethods.removeSectionNodes(node, iter);
      }
    }
  }

  private boolean isForeignProductSection(Element node) {
    if (!HelpPageManipulationMethods.isHeaderNode(node)) {
      return false;
    }
    // The selector covers the node and its descendants. It matches any class attribute that
    // contains "product" anywhere. Headers without such a class are always kept.
    Elements elementsWithProductClass = node.select("*[class*=product]");
    if (elementsWithProductClass.isEmpty()) {
      return false;
    }
    for (Element element : elementsWithProductClass) {
      // The key must end the class attribute or be followed by a space, so "product_help" does not
      // match "product_helpdesk". One matching element is enough to keep the section.
      if (Pattern.compile(".*product_" + getAppNameKey() + "($| .*)").matcher(element.className()).matches()) {
        return false;
      }
    }
    return true; // product classes are present but none matched, hide
  }
}
