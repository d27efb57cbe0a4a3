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

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Process the html for help and removes sections if the user has not enough permission to see this.
 *
 */
public class PermissionSectionProcessor implements HelpPageContentProcessor
{

    /**
     * With no leading .*, find() returns each token in turn, e.g. "permission_a permission_not_b"
     * gives "a" then "not_b". The prefix is case sensitive; the name is not.
     */
    private final Pattern PERMISSION_PATTERN = Pattern.compile( "permission_(\\S+)($| )" );

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document doc, @Nonnull List<HelpPage> links, @Nonnull Locale locale )
    {
        final NodeIterator it = new NodeIterator( doc );
        for( final Element e : it )
        {
            if( shouldRemoveSection( e ) )
            {
                HelpPageManipulationMethods.removeSectionNodes( e, it );
            }
        }
    }

    /**
     * If a node is a header section that has a permission and it can be visible or not.
     * 
     * @param node node to check
     * @return true = remove section
     */
    private boolean shouldRemoveSection( Element node )
    {
        if( !HelpPageManipulationMethods.isHeaderNode( node ) )
        {
            return false;
        }

        List<Element> sections = new ArrayList<>();
        String className = node.className();
        // select() below can also return the node itself, so it may be listed twice; that only
        // repeats list entries and leaves the result unchanged.
        if( className != null && className.contains( "permission" ) )
        {
            sections.add( node );
        }
        sections.addAll( node.select( "*[class*=permission]" ) ); //$NON-NLS-1$
        if( sections.isEmpty() )
        {
            return false;
        }
        List<Permission> pl = new ArrayList<>();
        List<Permission> npl = new ArrayList<>();
        Permission perm;
        String pName;
        for( Element section : sections )
        {
            Matcher m = PERMISSION_PATTERN.matcher( section.className() );
            while( m.find() )
            {
                pName = m.group( 1 );
                boolean negation = pName.startsWith( "not_" );
                if( negation )
                {
                    pName = pName.substring( 4 );
                }
                // An unknown name is logged and skipped. A section whose names are all unknown
                // therefore ends with empty lists and is kept.
                try
                {
                    perm = findPermission( pName );
                    if( negation )
                    {
                        npl.add( perm );
                    }
                    else
                    {
                        pl.add( perm );
                    }
                }
                catch( IllegalArgumentException ex )
                {
                    HelpServerPlugin.LOGGER.error( "Invalid permission tag: " + section.className() );
                    HelpServerPlugin.LOGGER.error( ex );
                }
            }
        }
        // Remove if any required permission is missing. Otherwise remove only if there is at least
        // one negated permission and all of them are granted. With not_a and not_b, holding only a
        // keeps the section.
        return pl.isEmpty() || hasAllPermissions( pl ) ? !npl.isEmpty() && hasAllPermissions( npl ) : true;
    }

    /**
     * Find permission by key
     *
     * @param pName the key
     * @return permission Permission of the key
     * @throws IllegalArgumentException if the permission is not found
     */
    private static Permission findPermission( String pName ) throws IllegalArgumentException
    {
        // Keys are compared case-insensitively by a linear scan over all Permission values.
        pName = pName.toLowerCase();
        for( Permission p : Permission.values() )
        {
            if( p.getKey().toLowerCase().equals( pName ) )
            {
                return p;
            }
        }
        throw new IllegalArgumentException( "No Permission " + pName );
    }

    /**
     * Checks if the user is granted all permission given in the list
     *
     * @param permissions the permissions
     * @return true all Permissions are granted
     */
    private static boolean hasAllPermissions( List<Permission> permissions )
    {
        // One scope is shared by all checks; the first permission not granted ends the loop.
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
     * Checks a List of permission tags of the form {@code permission:<permission>} or
     * {@code permission:not:<permission>}.
     * 
     * @param tags the Tag with the Permissions
     * @return true if there are no permission tags, or all required permissions are granted and not all negated ones
     */
    public static boolean matchesPermissionTags( List<String> tags )
    {
        // Tags use ':' as separator, unlike the '_' in HTML class markers.
        if( tags.isEmpty() )
        {
            return true;
        }
        // Works on a copy so the caller's list is not modified.
        ArrayList<String> permTags = new ArrayList<String>( tags );
        List<String> negatedTags =
            permTags.parallelStream().filter( tag -> tag.startsWith( "permission:not:" ) ).collect( Collectors.toList() );
        // Negated tags are taken out first because they also start with "permission:".
        permTags.removeAll( negatedTags );
        permTags.removeIf( t -> !t.startsWith( "permission:" ) );
        // if false the Tag is wrong but we do not care
        if( permTags.isEmpty() && negatedTags.isEmpty() )
        {
            return true;
        }
        Function<String, Permission> convert = tag -> {
            try
            {
                return findPermission( tag );
            }
            catch( IllegalArgumentException ex )
            {
                HelpServerPlugin.LOGGER.error( "Invalid permission tag: " + tag );
                HelpServerPlugin.LOGGER.error( ex );
                return null;
            }
        };
        final List<Permission> negatedPermissions = negatedTags.parallelStream()
                                                               .map( tag -> convert.apply( tag.substring( "permission:not:".length() ) ) )
                                                               .collect( Collectors.toList() );
        final List<Permission> requiredPermissions = permTags.parallelStream()
                                                             .map( tag -> convert.apply( tag.substring( "permission:".length() ) ) )
                                                             .collect( Collectors.toList() );
        // The opposite of shouldRemoveSection.
        return !( requiredPermissions.isEmpty() || hasAllPermissions( requiredPermissions ) ? !negatedPermissions.isEmpty() && hasAllPermissions( negatedPermissions ) : true );
    }

}
