package com.inet.help;

import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link HelpProviderImpl} with an restricted visibility.
 */
public class PluginRestrictedHelpProvider extends HelpProviderImpl
{

  /**
   * Computed on the first isVisible call for pageKey and reused afterwards. Later changes to the
   * core plugin or designer state are not seen.
   */
  private Boolean visibleCache = null;

  private List<String> allowedPluginIds = null;

  private String pageKey;

  /**
   * @param id of the provider
   * @param sortIndex sorting index
   * @param permission to get the visibility
   * @param pageKey to which page this provider will be applied
   * @param allowedPluginIds if {@link ServerPluginManager#getCorePluginId()} is one of these ids, or in the designer,
   *          the page is hidden
   */
  public PluginRestrictedHelpProvider( String id, int sortIndex, Permission permission, String pageKey,
                                       String... allowedPluginIds )
  {
    super( id, sortIndex, permission );
    this.pageKey = pageKey;
    this.allowedPluginIds = Arrays.asList( allowedPluginIds );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible( @Nonnull HelpPage page )
  {
    if( pageKey.equals( page.getKey() ) )
    {
      if( visibleCache == null )
      {
        // Visible only when the core plugin id is not in allowedPluginIds and this is not the
        // designer.
        visibleCache = !allowedPluginIds.contains( ServerPluginManager.getInstance().getCorePluginId() )
            && !AbstractStructureProvider.isDesigner();
      }
      return visibleCache;
    }
    // Pages other than pageKey keep the permission-based visibility of the superclass.
    return super.isVisible( page );
  }

}
