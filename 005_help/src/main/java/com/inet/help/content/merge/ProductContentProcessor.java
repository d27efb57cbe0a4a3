/*
 * Removes help sections marked for other products. A header whose subtree contains a class with
 * 'product' is kept only if one such element has a 'product_<name>' token for the running
 * application. The application name comes from the plugin manager, lowercased, with 'i-net' and
 * spaces removed.
 */
package com.inet.help.content.merge;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProductContentProcessor implements HelpPageContentProcessor
{

  protected String getAppName()
  {
    ApplicationDescription applicationDescription = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
    return applicationDescription.getApplicationName();
  }

  private String getNormalizedAppName()
  {
    // Example: 'i-net Foo Bar' becomes 'foobar'.
    return getAppName().toLowerCase().replace("i-net", "").replace(" ", "");
  }

  @Override
  public void process( String helpKey, Document helpPage, List<HelpPage> helpPages, Locale locale )
  {
    NodeIterator nodeIterator = new NodeIterator(helpPage);
    for (Element node : nodeIterator) {
      if (isHeaderForOtherProduct(node)) {
        // Remove the header and the whole section below it.
        HelpPageManipulationMethods.removeSectionNodes(node, nodeIterator);
      }
    }
  }

  private boolean isHeaderForOtherProduct( Element node )
  {
    if (!HelpPageManipulationMethods.isHeaderNode(node)) {
      return false;
    }
    Elements productElements = node.select("*[class*=product]");
    if (productElements.isEmpty()) {
      return false;
    }

    for (Element productElement : productElements) {
      // The name goes into the regex unescaped; the token must end at a space or at the end of the
      // string, so 'product_foobar2' does not match 'foobar'.
      Pattern productPattern = Pattern.compile(".*product_" + getNormalizedAppName() + "($| .*)");
      if (productPattern.matcher(productElement.className()).matches()) {
        return false;
      }
    }
    // Product-tagged headers with no token for this application are removed.
    return true;
  }

}
