/*
 * Backs a report formula function that returns a help page's HTML for the current client locale,
 * prepared for print. helpContent loads the page through HelpAdminBackdoor and adds a style that
 * hides the element with id inet_footer. It then turns each local link into a span with class "a"
 * and serialises the document again. It also reads the page rows that HelpPrintService stored in
 * the engine's user data.
 */
package com.inet.help.print;

import com.inet.annotations.InternalApi;
import com.inet.help.HelpServerPlugin;
import com.inet.help.content.merge.HelpContentMerger;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.Engine;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Provides HelpPage content to the Report
 */
@InternalApi
public class HelpUserDefinedFunction implements UserDefinedFunction {

    private HelpAdminBackdoor helpAdmin;

    public HelpUserDefinedFunction(HelpAdminBackdoor helpAdmin) {
        this.helpAdmin = helpAdmin;
    }

    @SuppressWarnings("unchecked")
    public String helpContent(String key, Engine engine) throws Exception {
        HelpServerPlugin.LOGGER.debug("helpContent reqested by formula for key:" + key);
        Locale clientLocale = ClientLocale.getThreadLocale();
        String content = helpAdmin.getHelpPageContent(clientLocale, key);
        // An unknown key yields an empty string rather than null, so the report shows nothing for
        // it.
        if (content == null) {
            HelpServerPlugin.LOGGER.debug("helpContent page not found.");
            return "";
        }

        Document helpPage = HelpContentMerger.parseHtml(content);
        Element head = (Element)helpPage.getElementsByTag("head").get(0);
        head.appendElement("style").text("#inet_footer{display:none;}");

        List<Object[]> pages = new ArrayList<>();
        try {
            Hashtable<String, Object> data = engine.getUserData();
            // When there is no user data, or no entry under the key, pages stays empty; an entry
            // that is not a List triggers the ClassCastException, which is logged.
            if (data != null) {
                pages = (List<Object[]>)data.getOrDefault("HELPPAGE_ROWSOURCE_DATA", pages);
            }
        } catch (ClassCastException cce) {
            HelpServerPlugin.LOGGER.error(cce);
        }

        Elements links = helpPage.getElementsByTag("a");
        for (Element link : links) {
            String url = link.attr("href");
            // Links starting with "http" (which covers https) or "mailto:" stay links. Every other
            // anchor becomes a span, whether or not it matches a known page key.
            if(url.startsWith("http") || url.startsWith("mailto:")) {
                continue;
            }
            // Check if the URL is in our list of helppages
            Optional<Object[]> linkPage = pages.stream().filter(elem -> url.startsWith((String)elem[1])).findFirst();
            if(linkPage.isPresent()) {
                HelpServerPlugin.LOGGER.debug("The link seems to lead to a known page.");
            }
            // Replace the a link with span
            link.tagName("span");
            link.addClass("a");
        }

        return HelpContentMerger.toHtml(helpPage);
    }

}
