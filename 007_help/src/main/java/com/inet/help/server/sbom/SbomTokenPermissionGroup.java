/*
 * A token permission group whose only member is SbomTokenPermission.
 */
package com.inet.help.server.sbom;

import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.help.HelpServerPlugin;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * SBOM token permission group
 */
public class SbomTokenPermissionGroup implements TokenPermissionGroup
{
  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    return "sbom.permission.group";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<TokenPermission> getPermissions()
  {
    // A new SbomTokenPermission is built on every call, with this group passed in so that its
    // getGroup returns this group. The list is fixed-size.
    return Arrays.asList( new TokenPermission[]{ new SbomTokenPermission( this ) } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTitle()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.group" );
  }

}
