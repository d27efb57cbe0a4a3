/*
 * Builds the help navigation tree for the caller's locale by sorting root help pages into one core
 * category, feature categories and the remaining internal pages. A root page fills the core slot
 * when its key or an alternative key equals the core plugin id and no core page was found yet.
 * Otherwise it becomes a feature category when a provider it came from was loaded by a
 * DependencyClassLoader whose plugin id, prefixed with "module_", is among its keys. Both lists
 * are sorted by HelpPageDescription's natural order and returned with the includeHidden flag fixed
 * at construction.
 */
package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.api.model.HelpPageList;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.PageProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service to generate a tree of all available help pages
 */
public class HelpTreeService extends ServiceMethod<Void, HelpPageList>
{

  /**
   * Passed unchanged into every HelpPageList; buildTree itself filters nothing on it.
   */
  private boolean includeHidden;

  private HelpManager helpRepository;

  /**
   * @param helpRepository Help Repository to get pages from
   */
  public HelpTreeService( HelpManager helpRepository, boolean includeHidden )
  {
    this.helpRepository = helpRepository;
    this.includeHidden = includeHidden;
  }

  /**
   * Delegates to HelpPageDescription.compareTo, so the order of both lists is whatever that
   * natural ordering defines.
   */
  private static final Comparator<HelpPageDescription> descriptionOrder = ( a, b ) -> a.compareTo( b );

  /**
   * Creates a list of list of all available help pages in all categories.
   *
   * @param request not used
   * @param response not used
   * @param doc not used
   * @return A list of lists containing the information about help entries
   */
  public HelpPageList buildTree( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                 Void doc )
  {
    boolean includeHidden = this.includeHidden;
    HelpPageDescription coreCategory = null;
    List<HelpPageDescription> featureCategories = new ArrayList<>();
    List<HelpPageDescription> internalHelpPages = new ArrayList<>();
    // A null result is tolerated and yields two empty lists and a null core category.
    List<InternalHelpPage> helpPages = helpRepository.getRootHelpPages( ClientLocale.getThreadLocale() );
    String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
    if( helpPages != null )
    {
      for( InternalHelpPage category : helpPages )
      {
        // Copied so that adding the primary key does not change the page's own alternative key
        // list.
        List<String> alternativeKeysAndKey = new ArrayList<>( category.getAlternativeKeys() );
        alternativeKeysAndKey.add( category.getKey() );
        // Only the first matching root page becomes the core category; a later page that also
        // carries the core plugin id falls through to the provider check instead.
        if( coreCategory == null && alternativeKeysAndKey.contains( corePluginId ) )
        {
          coreCategory = HelpPageFunctions.convertHelpPagesToDescriptions( category );
        }
        else
        {
          boolean addedAsFeatureCategory = false;
          // The break after the first match keeps a category from being added twice when several
          // of its providers match.
          for( PageProvider provider : category.getOriginatingProviders() )
          {
            ClassLoader cl = provider.getImplementationClass().getClassLoader();
            // For example, a provider loaded by a DependencyClassLoader with plugin id "x" matches
            // a category whose keys include "module_x"; providers from any other class loader
            // never qualify.
            if( cl instanceof DependencyClassLoader
                && alternativeKeysAndKey.contains( "module_" + ((DependencyClassLoader)cl).getPluginId() ) )
            {
              addedAsFeatureCategory = true;
              featureCategories.add( HelpPageFunctions.convertHelpPagesToDescriptions( category ) );
              break;
            }
          }

          if( !addedAsFeatureCategory )
          {
            internalHelpPages.add( HelpPageFunctions.convertHelpPagesToDescriptions( category ) );
          }
        }
      }
    }
    // Sorted in place after all pages are classified, so input order does not matter.
    featureCategories.sort( descriptionOrder );
    internalHelpPages.sort( descriptionOrder );
    // coreCategory stays null when no root page matched the core plugin id.
    return new HelpPageList( coreCategory, featureCategories, internalHelpPages, includeHidden );
  }

  @Override
  public String getMethodName()
  {
    return "getTree";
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
    // A cast to Void succeeds only for null; doc is otherwise unused.
    return buildTree( request, response, (Void)doc );
  }
}
