/*
 * Removes help page sections whose header is tagged with permission classes that the current user
 * does not satisfy. process walks the document with a NodeIterator. For each header node,
 * shouldRemovePermissionSection gathers the permission_ class tokens, resolves them to Permission
 * values through findPermission and checks them with hasAllPermissions. checkPermissionTags
 * applies the inverse of the same rule to tag strings of the form permission:key and
 * permission:not:key.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Element;

/**
 * Filter all sections with the permission tag.
 */
public class PermissionSectionFilter implements HelpPageContentProcessor {

    /**
     * Group 1 takes the run of non-space characters after each permission_ token, which must end
     * at a space or at the end of the class string; for "permission_a permission_not_b" find()
     * yields "a" and then "not_b".
     */
    private final Pattern permissionPattern = Pattern.compile( "permission_(\\S+)($| )" );

    @Override
    public void process( @Nonnull String pageKey, @Nonnull org.jsoup.nodes.Document doc, @Nonnull List<HelpPage> models,
                         @Nonnull Locale locale )
    {
        NodeIterator iterator = new NodeIterator( doc );
        for( Element p : iterator )
        {
            if( shouldRemovePermissionSection( p ) )
            {
                // Iterate over all neighbour nodes and remove if they belong to the current section
                HelpPageManipulationMethods.removeSectionNodes( p, iterator );
            }
        }
    }

    private boolean shouldRemovePermissionSection( Element p )
    {
        // Only header nodes start a section, so other elements are never the trigger for a
        // removal.
        if( !HelpPageManipulationMethods.isHeaderNode( p ) )
        {
            return false;
        }
        List<Element> selectedElements = new ArrayList<>();
        String className = p.className();
        if( className != null && className.contains( "permission" ) )
        {
            selectedElements.add( p );
        }
        // Descendants whose class contains "permission" anywhere count too, so a tag on an inner
        // element of the heading applies to the whole section.
        selectedElements.addAll( p.select( "*[class*=permission]" ) );

        if( selectedElements.isEmpty() )
        {
            // no permission was specified, section cannot be removed
            return false;
        }

        List<Permission> requestedPermissions = new ArrayList<>();
        List<Permission> excludedPermissions = new ArrayList<>();

        // Iterate over all selected Nodes
        for( Element selectedElement : selectedElements )
        {
            Matcher matcher = permissionPattern.matcher( selectedElement.className() );
            while( matcher.find() )
            {
                String permissionString = matcher.group( 1 );

                // A not_ prefix turns the token into an exclusion; "not_b" becomes "b" once the
                // four prefix characters are cut.
                boolean onlyExclude = permissionString.startsWith( "not_" );
                if( onlyExclude )
                {
                    permissionString = permissionString.substring( 4 );
                }

                // An unknown name is logged and skipped, so the remaining tokens still decide the
                // result.
                try
                {
                    Permission permission = findPermission( permissionString );
                    if( onlyExclude )
                    {
                        excludedPermissions.add( permission );
                    }
                    else
                    {
                        requestedPermissions.add( permission );
                    }
                }
                catch( IllegalArgumentException e )
                {
                    HelpServerPlugin.LOGGER.error( "Invalid permission tag: " + selectedElement.className() );
                    HelpServerPlugin.LOGGER.error( e );
                }
            }
        }

        // && binds tighter than ||, so the section is removed when some requested permission is
        // missing or when every excluded permission is granted. Example: requested [a] and
        // excluded [b]; a user with a but not b keeps the section, while a user with both loses
        // it.
        return !requestedPermissions.isEmpty() && !hasAllPermissions( requestedPermissions )
            || !excludedPermissions.isEmpty() && hasAllPermissions( excludedPermissions );
    }

    /**
     * Matches case-insensitively against each Permission key and throws for a name that no key
     * equals.
     */
    private static Permission findPermission( String permissionString ) throws IllegalArgumentException
    {
        permissionString = permissionString.toLowerCase();
        for( Permission permission : Permission.values() )
        {
            if( permission.getKey().toLowerCase().equals( permissionString ) )
            {
                return permission;
            }
        }
        throw new IllegalArgumentException( "No Permission " + permissionString );
    }

    // Returns true if the current user has all of the given permissions.
    private static boolean hasAllPermissions( List<Permission> permissions )
    {
        // One scope is built per call and reused for each check, and the loop stops at the first
        // permission the user lacks.
        PermissionCheckScope scope = new PermissionCheckScope();
        for( Permission permission : permissions )
        {
            if( !SystemPermissionChecker.hasAnyPermission( scope, permission ) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks a list of permission tags.
     *
     * @param tags The list of permission tags.
     * @return Returns {@code true} if there are no permission tags, or if all required permissions are granted and
     *         not all excluded permissions are, {@code false} otherwise.
     */
    static public boolean checkPermissionTags( List<String> tags )
    {
        // An empty list means no restriction.
        if( tags.isEmpty() )
        {
            return true;
        }

        // The list is copied so the caller's list stays unchanged. The not tags are split off
        // first because they also start with "permission:", and the prefix filter below would
        // otherwise keep them as required tags.
        List<String> allTags = new ArrayList<>( tags );
        List<String> notTags = allTags.parallelStream().filter( tag -> tag.startsWith( "permission:not:" ) ).collect( Collectors.toList() );
        allTags.removeAll( notTags );
        allTags.removeIf( tag -> !tag.startsWith( "permission:" ) );

        // Only non-permission tags remain here, so nothing restricts access.
        if( allTags.isEmpty() && notTags.isEmpty() )
        {
            return true;
        }
        // Unknown permission names are logged and mapped to null instead of aborting the check.
        Function<String, Permission> getPermission = tag -> {
            try
            {
                return findPermission( tag );
            }
            catch( IllegalArgumentException e )
            {
                HelpServerPlugin.LOGGER.error( "Invalid permission tag: " + tag );
                HelpServerPlugin.LOGGER.error( e );
                return null;
            }
        };

        List<Permission> negPermissions = notTags.parallelStream()
                                                 .map( tag -> getPermission.apply( tag.substring( "permission:not:".length() ) ) )
                                                 .collect( Collectors.toList() );
        List<Permission> permissions = allTags.parallelStream()
                                           .map( tag -> getPermission.apply( tag.substring( "permission:".length() ) ) )
                                           .collect( Collectors.toList() );

        // The opposite of the section filter's rule. Example: ["permission:a", "permission:not:b",
        // "other"] gives false when a is missing, or when b is granted.
        return !( !permissions.isEmpty() && !hasAllPermissions( permissions )
            || !negPermissions.isEmpty() && hasAllPermissions( negPermissions ) );
    }

}
