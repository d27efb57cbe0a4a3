/*
 * Describes a token permission that grants access only to the SBOM endpoint path. Its title and
 * description come from the help plugin's message bundle, and its group is whatever the
 * constructor is given.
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

  public SbomTokenPermission( TokenPermissionGroup group )
  {
    this.group = group;
  }

  @Override
  public @Nonnull String getExtensionName()
  {
    return "sbom.permission";
  }

  @Override
  public @Nonnull List<String> getAllowedPaths()
  {
    // Same path as SbomServlet.getPathSpec; keep the two identical or tokens stop reaching the
    // servlet.
    return Arrays.asList( "/.well-known/sbom" );
  }

  @Override
  public @Nonnull String getDescription()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.permission.description" );
  }

  @Override
  public @Nonnull TokenPermissionGroup getGroup()
  {
    return group;
  }

  @Override
  public @Nonnull String getTitle()
  {
    return HelpServerPlugin.MSG.getMsg( "sbom.tokenpermission.permission" );
  }

}
