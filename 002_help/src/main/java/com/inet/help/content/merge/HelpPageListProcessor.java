/*
 * Replaces each abbr element whose first child is exactly a TextNode reading LIST-OF-HELP-PAGES
 * (after trimming) with a ul of links to the child pages of the given pages. The child list is
 * built once per process call, only when the first marker is found, and reused for every later
 * marker. Building it skips children the HelpManager reports as not searchable, merges duplicates
 * by key, and derives a title from the key where none is known.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;

/**
 * Handles an abbreviation with the text "LIST-OF-HELP-PAGES" and creates a list with links to all child pages of the given help pages.<br>
 * For example:<br>
 * 
 * <pre>
 * &lt;abbr&gt;LIST-OF-HELP-PAGES&lt;/abbr&gt;
 * </pre>
 */
public class HelpPageListProcessor implements HelpPageContentProcessor {
  private HelpManager pageResolver;

  /**
   * Create a new processor.
   * 
   * @param pageResolver the underlying source
   */
  public HelpPageListProcessor(HelpManager pageResolver) {
    this.pageResolver = pageResolver;
  }

  @Override
  public void process(String helpKey, Document helpPage, List<HelpPage> pages, Locale locale) {
    // Stays null until a marker is seen, so pages without a marker never collect children.
    List<HelpPage> allChilds = null;
    for (Element abbr : helpPage.getElementsByTag("abbr")) {
      if (abbr.childNodeSize() == 0) {
        continue;
      }
      Node content = abbr.childNode(0);
      if (content.getClass().equals(TextNode.class) && ((TextNode)content).text().trim().equals("LIST-OF-HELP-PAGES")) {
        Element list = new Element(Tag.valueOf("ul"), "");

        if (allChilds == null) {
          allChilds = collectChildPages(pages);
        }
        allChilds.stream().forEach(p -> {
          Element listE = list.appendElement("li").appendElement("a");
          listE.attr("href", p.getUrl());
          listE.text(p.getTitle());
        });
        // No collected children leaves the list empty; a single li with class error then shows the
        // message instead.
        if (list.childNodeSize() == 0) {
          Element listE = list.appendElement("li");
          listE.addClass("error");
          listE.text(HelpServerPlugin.MSG.getMsg("noSubListPagesAvaialble"));
        }
        abbr.replaceWith(list);
      }
    }
  }

  private List<HelpPage> collectChildPages( List<HelpPage> pages ) {
    List<HelpPage> allChilds = new ArrayList<>();
    pages.iterator().forEachRemaining(page -> {
      page.getChildPages().forEach(child -> {
        if (!pageResolver.isSearchable((InternalHelpPage)child)) {
          // Do not consider hidden help pages.
          return;
        }
        // Linear search by key; for a duplicate key, only a missing title or url is filled in, so
        // the first non-null value wins.
        Optional<HelpPage> existing = allChilds.stream().filter(c -> c.getKey().equals(child.getKey())).findFirst();
        if (existing.isPresent()) {
          if (existing.get().getTitle() == null) {
            existing.get().setTitle(child.getTitle());
          }
          if (existing.get().getUrl() == null) {
            existing.get().setUrl(child.getUrl());
          }
        } else {
          // A fresh InternalHelpPage is stored, so the setters above and below change only this
          // copy.
          allChilds.add(new InternalHelpPage(child.getKey(), child.getUrl(), child.getTitle()));
        }
      });
    });
    allChilds.stream().forEach(childPage -> {
      if (childPage.getTitle() == null) {
        // Example: key "user-guide" becomes "user guide", then "User Guide"; letters ä, ö and ü
        // are capitalized too.
        String keyTitle = childPage.getKey().replace('-', ' ');
        // Capitalize each word
        Matcher matcher = Pattern.compile("(^| )[a-zäöü]").matcher(keyTitle);
        while (matcher.find()) {
          keyTitle = keyTitle.replaceFirst(matcher.group(), matcher.group().toUpperCase());
        }
        childPage.setTitle(keyTitle);
      }
    });
    return allChilds;
  }

}
