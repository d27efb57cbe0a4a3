// Stand-in for the host's com.inet.config.structure.ConfigStructure: only the members the help plugin calls.
package com.inet.config.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.inet.config.Configuration;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.list.PairList;

/** The configuration structure built from all structure providers; vetoed categories are left out. */
public class ConfigStructure {

    /** What saving a value needs. */
    public enum SaveState {
        NONE, RESTART, RELOAD
    }

    private final List<ConfigStructureProvider> providers;

    private final ConfigStructureSettings settings;

    private final boolean onDemand;

    private final Set<String> vetoes = new HashSet<>();

    /**
     * @param configuration the configuration
     * @param locale the language
     * @param onDemand whether the whole structure is requested
     * @param changes values changed but not yet saved, or null
     * @param onlyGroups keys of the groups to include, or null for all
     */
    public ConfigStructure( Configuration configuration, Locale locale, boolean onDemand, Map<String, String> changes, Set<String> onlyGroups ) {
        this.providers = DefaultConfigurationProvider.getAllStructureProviders();
        this.settings = new ConfigStructureSettings( configuration, locale, changes );
        this.onDemand = onDemand;
        this.onlyGroups = onlyGroups;
        for( ConfigStructureProvider p : providers ) {
            PairList<String, String> v = p.getCategoryVetoes( onDemand, settings );
            for( int i = 0; i < v.size(); i++ ) {
                vetoes.add( v.get( i ).getFirst() + "\n" + v.get( i ).getSecond() );
            }
        }
    }

    private final Set<String> onlyGroups;

    /** @return the groups, sorted by position */
    public List<ConfigGroup> getGroups() {
        Set<ConfigGroup> groups = new LinkedHashSet<>();
        for( ConfigStructureProvider p : providers ) {
            p.addGroupsTo( groups, onDemand, settings );
        }
        List<ConfigGroup> result = new ArrayList<>();
        for( ConfigGroup g : groups ) {
            if( onlyGroups == null || onlyGroups.contains( g.getKey() ) ) {
                result.add( g );
            }
        }
        result.sort( Comparator.comparingInt( ConfigGroup::getPosition ) );
        return result;
    }

    /**
     * @param groupKey a group key
     * @return the categories of the group that are not vetoed, sorted by position
     */
    public List<ConfigCategory> getCategories( String groupKey ) {
        Set<ConfigCategory> categories = new LinkedHashSet<>();
        for( ConfigStructureProvider p : providers ) {
            p.addCategoriesTo( categories, groupKey, onDemand, settings );
        }
        List<ConfigCategory> result = new ArrayList<>();
        for( ConfigCategory c : categories ) {
            if( !vetoes.contains( groupKey + "\n" + c.getKey() ) ) {
                result.add( c );
            }
        }
        result.sort( Comparator.comparingInt( ConfigCategory::getPosition ) );
        return result;
    }
}
