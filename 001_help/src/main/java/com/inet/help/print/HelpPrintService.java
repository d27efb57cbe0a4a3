/*
 * Handles the "print" service call by building a PDF report of help pages and placing its engine
 * in the report cache. printHelp picks the pages from the request's help key, flattens their tree
 * into rows with collectPageRows, and builds a cache key from export parameters. A later request
 * that yields the same key finds the engine already cached and skips the build. The returned
 * parameters let the separate printCommand call fetch the cached report. The report file comes
 * from HelpPrintPermissionChecker, whose init must have run first.
 */
package com.inet.help.print;

import com.inet.help.HelpRegistry;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.Section;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class HelpPrintService extends ServiceMethod<HelpPrintRequest, HelpPrintResponse> {

    private final HelpRegistry helpRepository;

    public HelpPrintService(HelpRegistry helpRepository) {
        this.helpRepository = helpRepository;
    }

    public HelpPrintResponse printHelp(HttpServletRequest request, HttpServletResponse response, HelpPrintRequest input) throws IOException {

        String key = input.getHelpKey();
        Logger logger = LogManager.getLogger("Reporting");

        List<InternalHelpPage> pages = helpRepository.getRootHelpPages(ClientLocale.getThreadLocale());
        InternalHelpPage page = null;
        String title = null;

        // Three cases decide what is printed. With no key, every root page is printed with its
        // subtree and no title. A key found in the root tree prints that page with its children. A
        // key found only in the full list prints a page rebuilt from its key, URL and title. If
        // the key is found nowhere, pages stays the full list from the direct lookup, so every
        // page is printed.
        if (key == null || key.isEmpty()) {
            // key is not given. Use first page
            InternalHelpPage dash = pages.get(0);
            // The first root page's key fills the empty key so the cache hash and the helpPage
            // prompt have a value; page and title stay null.
            key = dash.getKey();
        } else {
            page = HelpPageFunctions.findPageByKey(key, pages);
            if (page == null) {
                // Try direct lookup
                pages = helpRepository.getAllHelpPages(ClientLocale.getThreadLocale());
                page = HelpPageFunctions.findPageByKey(key, pages);
                if (page == null) {
                    HelpServerPlugin.LOGGER.warn("[Print] Cannot find page for key: " + key);
                } else {
                    pages = new ArrayList<>();
                    pages.add(new InternalHelpPage(page.getKey(), page.getUrl(), page.getTitle()));
                    title = page.getTitle();
                }
            } else {
                pages = new ArrayList<>();
                pages.add(page);
                title = page.getTitle();
            }
        }

        // collect all page rows for help page tree
        List<Object[]> rows = collectPageRows(null, pages);

        try {
            // find the "first" (non wrapped) request
            HttpServletRequest firstRequest = request;
            while (firstRequest instanceof HttpServletRequestWrapper && ((HttpServletRequestWrapper)firstRequest).getRequest() != null) {
                firstRequest = (HttpServletRequest)(((HttpServletRequestWrapper)firstRequest).getRequest());
            }
            String baseUrl = "helpref:///";
            ApplicationDescription applicationDescription = (ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
            String reportTitle = applicationDescription.getApplicationName();
            // Example: application name "App" and title " Setup " give "App - Setup"; a null or
            // blank title leaves just "App".
            if (title != null && !title.trim().isEmpty()) {
                reportTitle += " - " + title.trim();
            }
            Cache cache = Cache.getCache();
            Properties exportParameters = new Properties();
            exportParameters.setProperty("export_fmt", "pdf");
            exportParameters.setProperty("locale", ClientLocale.getThreadLocale().toString());
            exportParameters.setProperty("timezone", ClientTimezone.getTimeZone().getID());
            exportParameters.setProperty("report", "help.rpt");
            // Example: key "a" has hash code 97, giving "97".
            exportParameters.setProperty("hash", "" + Objects.hashCode(key));
            exportParameters.setProperty("filename", reportTitle);
            exportParameters.setProperty("disposition", "attachment");

            // check if this key exists in cache
            ReportCacheKey cacheKey = cache.createKey(exportParameters, Cache.getPropertiesChecker(), request);
            // The engine is built only on a cache miss; a hit skips all setup and returns the same
            // parameters.
            if (!cache.exists(cacheKey)) {
                // create new report
                Engine engine = new Engine("pdf");
                // The value is the static URL set by HelpPrintPermissionChecker.init; it is null
                // if init has not run.
                engine.setReportFile(HelpPrintPermissionChecker.getReportUrl());
                engine.setClientLocale(ClientLocale.getThreadLocale());

                // adjust the base URL for Hyperlink element
                Section helpSection = engine.getArea(2).getSection(0);
                for (Element element : helpSection.getElements()) {
                    if (element.getType() == 36) {
                        ((FieldElement)element).setBaseUrl(baseUrl);
                    }
                }

                // set title and other properties
                engine.getSummaryInfo().setReportTitle(reportTitle);
                // The rows go in twice: as report data with the columns parent, key and title, and
                // as user data under HELPPAGE_ROWSOURCE_DATA, where
                // HelpUserDefinedFunction.helpContent reads them back.
                engine.setData(Arrays.asList("parent", "key", "title"), rows, false);
                Hashtable<String, Object> data = new Hashtable<>(1);
                data.put("HELPPAGE_ROWSOURCE_DATA", rows);
                engine.setUserData(data);
                Version version = applicationDescription.getVersion();
                engine.setPrompt("applicationName", applicationDescription.getApplicationName());
                // Example: major 1, minor 2 and build 3 are joined into "1.2.3".
                engine.setPrompt("version", String.join(".", version.getMajor() + "", version.getMinor() + "", version.getBuild() + ""));
                // The title may be null here, when no key was given or the key was not found.
                engine.setPrompt("title", title);
                // The key is appended directly to the request URL, with no separator added.
                engine.setPrompt("helpPage", request.getRequestURL() + key);
                cache.addEngine(engine, cacheKey);
                logger.debug("HelpPrint: Created new engine.");
            } else {
                logger.debug("HelpPrint: Engine already existed.");
            }
            logger.debug(cacheKey);

            // Return the relevant properties which allows the printCommand method
            // to retrieve the cached report
            return new HelpPrintResponse(ReportKeyFactory.getRelevantParamsNoSort(exportParameters));
        } catch (ReportException e) {
            // A ReportException reaches the client as a ClientMessageException carrying its
            // localized message.
            throw new ClientMessageException(e.getLocalizedMessage());
        }
    }

    /**
     * Each page's row is added before the rows of its children, which name that page as their
     * parent. Example: root R with child C gives rows (null, R, title) and then (R, C, title).
     */
    private List<Object[]> collectPageRows(@Nullable String parent, List<InternalHelpPage> pages) {
        List<Object[]> result = new ArrayList<>();
        for(InternalHelpPage page : pages) {
            Object[] row = new Object[3];
            result.add(row);
            row[0] = parent;
            row[1] = page.getKey();
            row[2] = page.getTitle();
            result.addAll(collectPageRows(page.getKey(), page.getChildPages()));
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
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object arg) throws IOException {
        // Casts arg to HelpPrintRequest; any other type throws ClassCastException.
        return printHelp(request, response, (HelpPrintRequest)arg);
    }

}
