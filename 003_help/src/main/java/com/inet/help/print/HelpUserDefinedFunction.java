package com.inet.help.print;

import com.inet.annotations.InternalApi;
import com.inet.file.FileCombiner;
import com.inet.help.HelpServerPlugin;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.Engine;
import com.inet.report.formula.UserDefinedFunction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * UserdefinedFunction for the Helppages.
 */
@InternalApi
public class HelpUserDefinedFunction implements UserDefinedFunction {

    private HelpAdminBackdoor helpAdmin;

    private static volatile FileCombiner combiner;

    /**
     * Returns the combiner of the files that are used to style the print output.
     */
    @Nonnull
    private static FileCombiner getFileCombiner() {
        // The field is read into a local once, so the null check and the return see the same
        // value.
        FileCombiner result = combiner;
        if (result == null) {
            synchronized (HelpUserDefinedFunction.class) {
                // This reads the field again under the lock, so a thread that waited here does not
                // build a second combiner.
                result = combiner;
                if (result == null) {
                    combiner = result = new FileCombiner("helpprinting");
                }
            }
        }
        return result;
    }

    /**
     * Name of the attribute of HttpSession for the HelpContentKeyExtension.
     */
    public static final String HELP_CONTENT_KEY_EXTENSION = "helpContentKeyExtension";

    /**
     * @param helpAdmin provider for help.
     */
    public HelpUserDefinedFunction(HelpAdminBackdoor helpAdmin) {
        this.helpAdmin = helpAdmin;
    }

    /**
     * Returns the content of the help page for a given key.<br>
     * Also corrects the help links and adds the help printing stylesheet to the header.
     * 
     * @param key the help key.
     * @param engine referencing engine.
     * @return The help content of the page.
     * @throws Exception on error.
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "Setting a session attribute temporarily for the help content patcher to use")
    public String helpContent(final String key, Engine engine) throws Exception {
        // The limit of 2 splits only at the first slash, so "page/a/b" gives the key "page" and
        // the extension "a/b".
        String[] split = key.split("/", 2);
        final String helpKey = split[0];
        // The extension is stored in the session before the page content is requested, so the
        // content patcher can read it while building that content.
        if(split.length > 1) {
            // if there is an extension for the helppage we save it on the SessionScope
            SessionStore.getHttpSession().setAttribute(HELP_CONTENT_KEY_EXTENSION, split[1]);
        }
        
        HelpServerPlugin.LOGGER.debug("helpContent reqested by formula for key:" + helpKey);
        final String helpPageContent;
        try {
            helpPageContent = helpAdmin.getHelpPageContent(ClientLocale.getThreadLocale(), helpKey);
        } finally {
            SessionStore.getHttpSession().removeAttribute(HELP_CONTENT_KEY_EXTENSION);
        }
        // An unknown key yields an empty string rather than an error, so the report prints nothing
        // for that row.
        if (helpPageContent == null) {
            HelpServerPlugin.LOGGER.debug("helpContent page not found.");
            return "";
        }
        Document document = HtmlDocuments.parse(helpPageContent);

        // add css file form helpprinting.css
        FileCombiner.CombinedFile combinedFile = getFileCombiner().getCombinedFile("helpprinting.css");
        if (combinedFile != null) {
            try (InputStream is = combinedFile.getStream()) {
                FastByteArrayOutputStream outStream = new FastByteArrayOutputStream();
                IOFunctions.copyData(is, outStream);
                // The stylesheet is appended as an inline style element in the first head element,
                // after any styles the page already has.
                Element head = document.getElementsByTag("head").get(0);
                head.appendElement("style").text(outStream.toString());
            }
        }

        // rows of the printed pages, provided by the engine's user data
        List<Object[]> rows = new ArrayList<>();
        try {
            Hashtable userData = engine.getUserData();
            if (userData != null) {
                @SuppressWarnings("unchecked")
                List<Object[]> r = (List<Object[]>)userData.getOrDefault("HELPPAGE_ROWSOURCE_DATA", rows);
                rows = r;
            }
        } catch(ClassCastException e) {
            HelpServerPlugin.LOGGER.error(e);
        }

        // links that do not lead to internet sites or mail addresses are changed to spans.
        for (Element a : document.getElementsByTag("a")) {
            String href = a.attr("href");
            // jsoup returns "" for a missing href, so anchors without a target are turned into
            // spans as well.
            if(!(href.startsWith("https:") || href.startsWith("http:")|| href.startsWith("mailto:"))) {
                // Element 1 of each row is the page key, as written by HelpPrintServiceMethod. A
                // match is only logged, and the link is converted either way.
                if(rows.stream().filter(r -> href.startsWith((String)r[1])).findFirst().isPresent()) {
                    HelpServerPlugin.LOGGER.debug("The link seems to lead to a known page.");
                }
                a.tagName("span");
                // The class "a" lets the print stylesheet style the former links like anchors.
                a.addClass("a");
            }
        }

        // The extension only applies to this one content call.
        SessionStore.getHttpSession().removeAttribute(HELP_CONTENT_KEY_EXTENSION);
        
        return HtmlDocuments.toHtml(document);
    }
}
