/*
 * Exposes help-page search as a remote service method. invoke casts the incoming document to
 * StringWrapped and hands it to search. search queries the HelpManager with the calling thread's
 * client locale and the wrapped phrase. Each returned record becomes a description that carries a
 * sanitized page URL built from its title and key. The result bundles those descriptions with the
 * original phrase and the searchable tokens the search reported; the request and response are
 * never read.
 */
package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.HelpPageSearchServiceDescription;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Service to search for Help pages
 */
public class HelpSearchService extends ServiceMethod<StringWrapped, HelpSearchServiceResult>
{

  /**
   * Set once by the constructor and used by every search call.
   */
  private HelpManager helpRepository;

  /**
   * @param helpRepository Help Repository to search in
   */
  public HelpSearchService( HelpManager helpRepository )
  {
    this.helpRepository = helpRepository;
  }

  /**
   * Searches help pages for the given phrase in the thread locale.
   *
   * @param request not used
   * @param response not used
   * @param doc The phrase as {@link StringWrapped}
   * @return A list of the search results as described by {@link HelpPageSearchServiceDescription}
   */
  public HelpSearchServiceResult search( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                         StringWrapped doc )
  {
    // The locale comes from ClientLocale's thread locale, so the same phrase can give different
    // results depending on the locale bound to the calling thread.
    HelpSearchResult helpSearchResult =
                                      helpRepository.search( ClientLocale.getThreadLocale(), doc.getData() );
    // Stream map and collect keep the encounter order, so descriptions appear in the same order as
    // getHelpPageRecords returns them.
    List<HelpPageSearchServiceDescription> helpPageSearchServiceDescriptions =
                                                                             helpSearchResult.getHelpPageRecords()
                                                                                             .stream()
                                                                                             .map( this::toSearchDescription )
                                                                                             .collect( Collectors.toList() );
    // The phrase is returned unchanged, next to the tokens the search reported for it.
    return new HelpSearchServiceResult( helpPageSearchServiceDescriptions,
                                        doc.getData(),
                                        helpSearchResult.getSearchableTokens() );
  }

  /**
   * Uses the same sanitizedHelpPageURL helper, fed a title and key, that the sitemap uses for its
   * lines.
   */
  private HelpPageSearchServiceDescription toSearchDescription( HelpSearchRecord record )
  {
    return HelpPageSearchServiceDescription.from( record,
                                                  HelpPageFunctions.sanitizedHelpPageURL( record.getPageTitle(),
                                                                                          record.getKey() ) );
  }

  @Override
  public String getMethodName()
  {
    return "search";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object doc )
                                                                                                                 throws IOException
  {
    // The cast is unchecked: an argument of another type throws ClassCastException, and a null doc
    // passes the cast but fails in search at doc.getData().
    return search( request, response, (StringWrapped)doc );
  }
}
