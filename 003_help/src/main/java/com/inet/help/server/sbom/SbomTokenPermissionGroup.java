/*
 * Offers the SBOM token permission under a group with its own localized title, holding one
 * permission that points back to this group.
 */
package com.inet.help.server.sbom;

import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.help.HelpServerPlugin;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link TokenPermissionGroup} for SBOM permission.
 */
public class SbomTokenPermissionGroup implements TokenPermissionGroup
{

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "sbom.permission.group";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public List<TokenPermission> getPermissions()
  {
    // A fresh list and a fresh permission bound to this same group instance are built on every
    // call.
    return Arrays.asList( new SbomTokenPermission( this ) );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getTitle()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.group" );
  }
}
