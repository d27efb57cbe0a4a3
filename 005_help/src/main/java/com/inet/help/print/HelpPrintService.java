/*
 * Builds a PDF print job for the help and returns the parameters that identify it in the report
 * cache. handlePrint picks the pages to print: the selected page with its subtree, a childless
 * copy of a page found only among all root pages, or every root page. It flattens them through
 * buildRows into (parent, key, title) rows. It then derives a base URL from the server's local
 * address and port and the context path, and stores a configured report engine in the cache unless
 * one already exists for the same key.
 */
package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link com.inet.plugin.ServerPlugin} extension for printing the current help
 * site. Prepares the report request, that collects current help page
 * and its children.
 */
public class HelpPrintService extends ServiceMethod<HelpPrintRequest, HelpPrintResponse> {

    private final HelpManager helpManager;

    /**
     * Creates the print service.
     *
     * @param helpManager The manager of the help contents.
     */
    public HelpPrintService(HelpManager helpManager) {
        this.helpManager = helpManager;
    }

    @Override
    public String getMethodName() {
        return "print";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Requires the thread's client locale to be set and at least one root page to exist when no
     * key is given.
     */
    public HelpPrintResponse handlePrint( HttpServletRequest request, HttpServletResponse response, HelpPrintRequest print ) throws IOException {
        String helpPage = print.getHelpKey();

        Locale locale = ClientLocale.getThreadLocale();
        List<InternalHelpPage> topPages = helpManager.getRootHelpPages(locale);
        InternalHelpPage selectedPage;
        String title = null;

        // get relevant help page title
        if (helpPage == null || helpPage.isEmpty()) {
            // set first page as selected, if nothing is selected
            selectedPage = null;
            // The key of the first root page is used only for the cache hash and the helpPage
            // prompt, while selectedPage stays null and all root pages are printed.
            helpPage = topPages.get(0).getKey();
        } else {
            // if a page is selected load it as root for print request
            selectedPage = HelpPageFunctions.findPageByKey(helpPage, topPages);
            if (selectedPage == null) {
                // not among the root pages, search all pages
                topPages = helpManager.getAllRootHelpPages(locale);
                selectedPage = HelpPageFunctions.findPageByKey(helpPage, topPages);
                if (selectedPage != null) {
                    // add a copy without children as only top level entry
                    topPages = new ArrayList<>();
                    // Only this one page is printed, because the copy has no children and
                    // buildRows therefore adds no rows for subpages.
                    topPages.add(new InternalHelpPage(selectedPage.getKey(), selectedPage.getUrl(), selectedPage.getTitle()));
                    title = selectedPage.getTitle();
                } else {
                    // topPages still holds every page from getAllRootHelpPages, so the whole help
                    // is printed and title stays null.
                    HelpServerPlugin.LOGGER.warn("[Print] Cannot find page for key: " + helpPage);
                }
            } else {
                // add as only top level entry
                topPages = new ArrayList<>();
                // The selected page keeps its children, so its whole subtree is printed.
                topPages.add(selectedPage);
                title = selectedPage.getTitle();
            }
        }

        // now fill list with structured entries
        List<Object[]> entries = buildRows(null, topPages);

        try {
            HttpServletRequest req = request;
            // Unwrapping stops at the innermost request, or at a wrapper whose inner request is
            // null, so the address, port and context below come from the request the container
            // created.
            while (req instanceof HttpServletRequestWrapper && ( ( HttpServletRequestWrapper ) req ).getRequest() != null) {
                req = ( HttpServletRequest ) ( ( HttpServletRequestWrapper ) req ).getRequest();
            }

            String context = req.getContextPath();
            String requestUri = req.getRequestURI();
            // The request URI is in encoded form, so a context path that does not prefix it as it
            // stands is encoded before it goes into the URL.
            if (!requestUri.startsWith(context)) {
                context = EncodingFunctions.encodeUrlPath(context);
            }
            String localaddr = req.getLocalAddr();
            if ((localaddr != null) && localaddr.contains(":")) {
                // host address is IPv6 - strip a zone id after %, e.g. fe80::1%1 will become [fe80::1]
                int percentPos = localaddr.indexOf('%');
                if (percentPos >= 0) {
                    localaddr = localaddr.substring(0, percentPos);
                }
                // enclose IPv6 address in [] as it is used in URL
                localaddr = '[' + localaddr + ']';
            }
            String baseUrl = req.getScheme() + "://" + localaddr + ':' + req.getLocalPort() + context + '/' + "help" + '/';
            ApplicationDescription app = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
            String filename = app.getApplicationName();
            // An application name App and title " Intro " give the filename "App - Intro", and a
            // null or blank title leaves just App.
            if (title != null && !title.trim().isEmpty()) {
                filename += " - " + title.trim();
            }
            Cache cache = Cache.getCache();

            Properties parameters = new Properties();
            parameters.setProperty("export_fmt", "pdf");
            parameters.setProperty("locale", locale.toString());
            parameters.setProperty("report", "help.rpt");
            // The hash of the page key makes prints of different pages get different cache keys.
            parameters.setProperty("hash", Objects.hashCode(helpPage) + "");
            parameters.setProperty("filename", filename);
            parameters.setProperty("disposition", "attachment");
            ReportCacheKey key = cache.createKey(parameters, Cache.getPropertiesChecker(), request);
            // A cached engine under the same key is reused, so the report is configured and filled
            // once per key.
            if (!cache.exists(key)) {
                Engine engine = new Engine("pdf");
                engine.setReportFile(PrintReportLocator.getReportUrl());
                engine.setClientLocale(locale);
                // Each element in section 0 of area 2 with type 36 is cast to FieldElement to
                // receive the base URL.
                for (Element element : engine.getArea(2).getSection(0).getElements()) {
                    if (element.getType() == 36) {
                        ((FieldElement) element).setBaseUrl(baseUrl);
                    }
                }
                engine.getSummaryInfo().setReportTitle(filename);
                // The column names match the order in which buildRows fills each row.
                engine.setData( Arrays.asList("parent", "key", "title"), entries, false);
                engine.setPrompt("applicationName", app.getApplicationName());
                engine.setPrompt("version", app.getVersion().toString());
                engine.setPrompt( "title", title );
                engine.setPrompt( "helpPage", request.getRequestURL() + helpPage );
                cache.addEngine(engine, key);
            }
            // Only the parameters that identify the report are sent back, so the client can
            // request the cached report by them.
            return new HelpPrintResponse(ReportKeyFactory.getRelevantParamsNoSort(parameters));
        } catch (ReportException e) {
            // Report failures reach the client as a message exception with the localized text.
            throw new ClientMessageException(e.getLocalizedMessage());

        }
    }

    /**
     * Rows come in depth-first order, each page followed by its descendants. A root A with
     * children B and C gives (null, A), (A, B), (A, C), each with its title.
     */
    private List<Object[]> buildRows( @Nullable String parent, List<InternalHelpPage> topPages ) {
        List<Object[]> entries = new ArrayList<>();
        for (InternalHelpPage page : topPages) {
            Object[] entry = new Object[3];
            entries.add(entry);

            entry[0] = parent;
            entry[1] = page.getKey();
            entry[2] = page.getTitle();

            List<Object[]> children = buildRows(page.getKey(), page.getChildPages());

            entries.addAll(children);
        }
        return entries;
    }

    @Override
    public Object invoke(HttpServletRequest req, HttpServletResponse resp, Object in) throws IOException {
        // The untyped input must be a HelpPrintRequest, or the cast fails.
        return handlePrint( req, resp, (HelpPrintRequest) in );
    }
}
