/*
 * Builds a PDF export of help pages and registers it in the report cache so the client can fetch
 * it afterwards. print resolves the requested help key to a page (or the root pages), flattens
 * that page tree into rows with buildHelpPageRows, and sets up an Engine on the report URL that
 * HelpPrintPermissionChecker.init stored. The same rows go to the engine both as its data and as
 * user data under "HELPPAGE_ROWSOURCE_DATA", where HelpUserDefinedFunction.helpContent reads them
 * to look at links. The key extension is appended to every row key here and split off again by
 * helpContent.
 */
package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Area;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.Section;
import com.inet.report.SummaryInfo;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.shared.utils.Version;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HelpPrintServiceMethod extends ServiceMethod<HelpPrintRequest, HelpPrintResponse> {

    private final HelpManager helpProvider;

    /**
     * @param helpProvider the help provider.
     */
    public HelpPrintServiceMethod(HelpManager helpProvider) {
        this.helpProvider = helpProvider;
    }

    /**
     * Creates and registers an engine that prints the requested help page.
     * 
     * @param request request.
     * @param response response.
     * @param helpPrintRequest the request with info, e.g. about the help key of the page.
     * @return response containing parameters for the print and pdf download
     * @exception IOException on io failure.
     */
    public HelpPrintResponse print(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, HelpPrintRequest helpPrintRequest)
            throws IOException {
        String helpKey = helpPrintRequest.getHelpKey();
        String extension = "";
        Logger reportingLogger = LogManager.getLogger("Reporting");
        List<InternalHelpPage> helpPages = helpProvider.getRootHelpPages(ClientLocale.getThreadLocale());
        String helpPageTitle = "";
        List<String> pagePathTitles = new LinkedList<>();
        // An empty or null key falls back to the first root page's key, but helpPages stays the
        // full root list, so every root tree is printed with an empty page title.
        if (helpKey == null || helpKey.isEmpty()) {
            helpKey = helpPages.get(0).getKey();
        } else {
            // The limit of 2 keeps any further slashes in the extension; for example,
            // "guide/intro/x" gives pageKey "guide" and extension "/intro/x".
            String[] split = helpKey.split("/", 2);
            String pageKey = split[0];
            if(split.length > 1) {
                // if there is an extension for the helppage we want to add it to the provided key
               extension = "/" + split[1];
            }            
            // A page found among the root pages is printed alone together with its subtree, and
            // its title and ancestor path feed the report title.
            InternalHelpPage helpPage = HelpPageFunctions.findPageByKey(pageKey, helpPages);
            if (helpPage == null) {
                // when it's not a simple root page we need to filter all trees here, if needed
                helpPages = helpProvider.getRootHelpPagesFor(ClientLocale.getThreadLocale());
                helpPage = HelpPageFunctions.findPageByKey(pageKey, helpPages);
                if (helpPage != null) {
                    helpPages = new ArrayList<>();
                    helpPages.add(new InternalHelpPage(helpPage.getKey(), helpPage.getUrl(), helpPage.getTitle()));
                    helpPageTitle = helpPage.getTitle();
                    pagePathTitles = buildPageTitlePath(helpPage);
                } else {
                    // If the key matches nothing, the list from getRootHelpPagesFor is printed as
                    // it is, with no title or path.
                    HelpServerPlugin.LOGGER.warn("[Print] Cannot find page for key: " + pageKey);
                }
            } else {
                helpPages = new ArrayList<>();
                helpPages.add(helpPage);
                helpPageTitle = helpPage.getTitle();
                pagePathTitles = buildPageTitlePath(helpPage);
            }
        }
        List<Object[]> rows = buildHelpPageRows(null, helpPages, extension);

        try {
            HttpServletRequest orgRequest = request;
            while (orgRequest instanceof HttpServletRequestWrapper) {
                HttpServletRequest r = (HttpServletRequest)((HttpServletRequestWrapper)orgRequest).getRequest();
                if (r == null) {
                    break;
                }
                orgRequest = r;
            }
            String prefix = "helpref:///";

            // Example: application "App" with path titles [Guide, Setup, Proxy] gives "App - Guide
            // - Proxy". With a single path title "Proxy" it gives "App - Proxy".
            ApplicationDescription appInfo = (ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
            String reportTitle = appInfo.getApplicationName();
            if (!StringFunctions.isEmpty(helpPageTitle)) {
                reportTitle += " - ";
                if (pagePathTitles.size() > 1) {
                    reportTitle += pagePathTitles.get(0);
                    reportTitle += " - ";
                    reportTitle += pagePathTitles.get(pagePathTitles.size() - 1);
                } else {
                    reportTitle += helpPageTitle.trim();
                }
            }

            Cache cache = Cache.getCache();
            if (cache == null) {
                throw new ClientMessageException("Cache not yet available.");
            }
            Properties reportProps = new Properties();
            reportProps.setProperty("export_fmt", "pdf");
            reportProps.setProperty("locale", ClientLocale.getThreadLocale().toString());
            reportProps.setProperty("timezone", ClientTimezone.getTimeZone().getID());
            reportProps.setProperty("report", "help.rpt");
            // Only the hash of the key sets apart the cache entries of different pages. Together
            // with locale, timezone and filename, it decides whether an existing engine is reused.
            reportProps.setProperty("hash", "" + Objects.hashCode(helpKey));
            reportProps.setProperty("filename", reportTitle);
            reportProps.setProperty("disposition", "attachment");

            // When the cache key already exists, the engine from an earlier request is reused, and
            // none of the setup below runs again.
            ReportCacheKey reportKey = cache.createKey(reportProps, Cache.getPropertiesChecker(), request);
            if (!cache.exists(reportKey)) {
                Engine engine = new Engine("pdf");
                // The report URL must be the same object that HelpPrintPermissionChecker holds,
                // because that class compares URLs by identity.
                engine.setReportFile(HelpPrintPermissionChecker.getHelpReportUrl());
                engine.setClientLocale(ClientLocale.getThreadLocale());
                Area detailArea = engine.getArea(2);
                Section detailSection = detailArea.getSection(0);
                for (Element elem : detailSection.getElements()) {
                    // field elements resolve their resources with the help resource protocol
                    if (elem.getType() == 36) {
                        FieldElement field = (FieldElement)elem;
                        field.setBaseUrl(prefix);
                    }
                }
                SummaryInfo summaryInfo = engine.getSummaryInfo();
                summaryInfo.setReportTitle(reportTitle);

                // The column names match the slot order of each row from buildHelpPageRows: parent
                // key, key with extension, title.
                engine.setData(Arrays.asList(new String[]{"parent", "key", "title"}), rows, false);

                Hashtable<String, List> userData = new Hashtable<>(1);
                userData.put("HELPPAGE_ROWSOURCE_DATA", rows);
                engine.setUserData(userData);
                Version ver = appInfo.getVersion();
                engine.setPrompt("applicationName", appInfo.getApplicationName());
                // Example: major 23, minor 10, build 5 give the prompt "23.10.5".
                engine.setPrompt("version", String.join(".", ver.getMajor() + "", ver.getMinor() + "", ver.getBuild() + ""));
                engine.setPrompt("title", helpPageTitle);
                engine.setPrompt("pagePath", String.join(" / ", pagePathTitles));
                // The help link prompt is the request URL with the resolved help key appended
                // directly, with no separator added.
                engine.setPrompt("helpPage", request.getRequestURL() + helpKey);
                cache.addEngine(engine, reportKey);
                reportingLogger.debug("HelpPrint: Created new engine.");
            } else {
                reportingLogger.debug("HelpPrint: Engine already existed.");
            }
            reportingLogger.debug(reportKey);
            // The client gets back the relevant report properties, which identify the cached
            // engine, together with the page title.
            return new HelpPrintResponse(ReportKeyFactory.getRelevantParamsNoSort(reportProps), helpPageTitle);
        } catch (ReportException e) {
            // Report failures reach the client as a ClientMessageException with the localized
            // message.
            throw new ClientMessageException(e.getLocalizedMessage());
        }
    }

    /**
     * Walks from the page up through getParentPage and puts each non-empty title at the front, so
     * Proxy under Setup under Guide gives [Guide, Setup, Proxy]. An ancestor whose title is
     * already in the list is left out.
     */
    private List<String> buildPageTitlePath(HelpPage helpPage) {
        List<String> titles = new LinkedList<>();
        HelpPage page = helpPage;
        do {
            String title = page.getTitle();
            if (!StringFunctions.isEmpty(title)) {
                if (!titles.contains(title)) {
                    titles.add(0, title);
                }
            }
            page = page.getParentPage();
        } while (page != null);
        return titles;
    }
    
    /**
     * Constructs a flat list of rows from a tree of HelpPages.
     * @param parent where the pages are children of.
     * @param helpPages the pages to row up.
     * @param keyExtension an extension that should be added after the key, including the leading "/".
     * @return a list of rows representation.
     */
    private List<Object[]> buildHelpPageRows(@Nullable String parent, List<InternalHelpPage> helpPages, String keyExtension) {
        // Depth-first pre-order, so each parent row comes before its children. With extension
        // "/x", root "a" (title A) with child "b" (title B) gives [null, "a/x", "A"], then ["a/x",
        // "b/x", "B"]. Child rows refer to the parent's extended key.
        List<Object[]> result = new ArrayList<>();
        for (InternalHelpPage page : helpPages) {
            Object[] objects = new Object[3];
            result.add(objects);
            objects[0] = parent;
            String key = page.getKey()+keyExtension;
            objects[1] = key;
            objects[2] = page.getTitle();
            result.addAll(buildHelpPageRows(key, page.getChildPages(), keyExtension));
        }
        return result;
    }

    @Override
    public String getMethodName() {
        return "print";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
    
    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data) throws IOException {
        // data must be a HelpPrintRequest, otherwise the cast throws ClassCastException before
        // print runs.
        return print(request, response, (HelpPrintRequest)data);
    }

}
