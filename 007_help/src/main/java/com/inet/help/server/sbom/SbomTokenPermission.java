/*
 * A token permission for the /.well-known/sbom path served by SbomServlet. Its title and
 * description come from the message bundle, and its group is the one passed in on construction.
 */
package com.inet.help.server.sbom;

import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.help.HelpServerPlugin;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * SBOM token permission
 */
public class SbomTokenPermission implements TokenPermission
{
  /**
   * SbomTokenPermissionGroup passes itself in here, so getGroup points back at the group that
   * lists this permission.
   */
  private TokenPermissionGroup permissionGroup;

  public SbomTokenPermission( TokenPermissionGroup permissionGroup )
  {
    super();
    this.permissionGroup = permissionGroup;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    return "sbom.permission";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<String> getAllowedPaths()
  {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove paths.
    return Arrays.asList( new String[]{ "/.well-known/sbom" } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDescription()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.permission.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull TokenPermissionGroup getGroup()
  {
    return permissionGroup;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTitle()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.permission" );
  }

}
