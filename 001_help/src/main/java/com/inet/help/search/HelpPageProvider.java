package com.inet.help.search;

import com.inet.help.HelpRegistry;
import com.inet.help.model.InternalHelpPage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * provides {@link InternalHelpPage}s from given {@link HelpRegistry}
 *
 */
public class HelpPageProvider {

    private Locale locale;
    private HelpRegistry helpRepository;

    /**
     * constructor.
     * @param locale locale
     * @param helpRepository help registry
     */
    public HelpPageProvider(Locale locale, HelpRegistry helpRepository) {
        // The registry is stored as given; only the locale is checked.
        this.helpRepository = helpRepository;
        // A null locale is rejected here, so every later registry call has a locale.
        if(locale == null) {
            throw new IllegalArgumentException("given user locale must not be null");
        }
        this.locale = locale;
    }

    /**
     *
     * @return all help pages known by the {@link HelpRegistry} given in constructor.
     */
    public List<InternalHelpPage> getPages() {
        return helpRepository.getAllHelpPages(this.locale);
    }

    /**
     * @param url
     *            the url of the page
     * @return Retrieves the content of a specified help page.
     * @throws IOException
     *             if an I/O error occurs whilst retrieving the page from the registry.
     */
    public String getPageContent(String url) throws IOException {
        if(url == null) {
            throw new IllegalArgumentException("given url must not be null");
        }
        // HelpSearchDataCache passes page keys here, despite the parameter name.
        return helpRepository.getPlainContent(url, this.locale);
    }

}
