/*
 * Defines a token permission that covers only the "/.well-known/sbom" endpoint. Its title and
 * description are looked up in the plugin's message bundle on each call. Its group is the instance
 * handed to the constructor, so the permission always reports the group that created it back to
 * the caller.
 */
package com.inet.help.server.sbom;

import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.help.HelpServerPlugin;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class SbomTokenPermission implements TokenPermission
{

  private TokenPermissionGroup group;

  /**
   * Create a new instance of the permission
   *
   * @param group TokenPermissionGroup that will be given in the group-method
   */
  public SbomTokenPermission( TokenPermissionGroup group )
  {
    this.group = group;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "sbom.permission";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public List<String> getAllowedPaths()
  {
    // This path must stay equal to the one returned by SbomServlet.getPathSpec so that the
    // permission names that endpoint.
    return Arrays.asList( "/.well-known/sbom" );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getDescription()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.permission.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public TokenPermissionGroup getGroup()
  {
    return group;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getTitle()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.permission" );
  }
}
