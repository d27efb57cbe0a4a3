package com.inet.help.content.merge;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Wrapper to abstract the utility that is used to parse the html.
 * <p>
 * We use <a href="https://jsoup.org/">Jsoup</a>
 */
public class HtmlParsing {

  /**
   * Parse the given html from given String.
   * 
   * @param html the html to parse
   * @return the parsed html as Document
   * @throws Exception if any error occurs
   */
  public static Document parseHtml(String html) throws Exception {
    // Jsoup builds a complete document from any input and adds missing html, head and body
    // elements, so callers always get this skeleton.
    return Jsoup.parse(html);
  }

  /**
   * Convert the given parsed page into a html string.
   * 
   * @param doc Document to convert
   * @return the html string
   * @throws Exception if any error occurs
   */
  public static String toHtml(Document doc) throws Exception {
    return doc.toString();
  }
}
