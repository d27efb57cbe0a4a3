// Stand-in for the host's com.inet.config.structure.provider.ConfigStructureProvider: only the members the help plugin calls.
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.list.PairList;

/** Contributes groups, categories, property groups, properties and conditions to the configuration structure. */
public interface ConfigStructureProvider {

    void addGroupsTo( Set<ConfigGroup> groups, boolean onDemand, ConfigStructureSettings model );

    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean onDemand, ConfigStructureSettings model );

    /**
     * @param categoryKey a category key
     * @return its icon, or null
     */
    URL getCategoryIcon( String categoryKey );

    void addPropertyGroupsTo( Set<ConfigPropertyGroup> groups, String categoryKey, boolean onDemand, ConfigStructureSettings model );

    void addPropertiesTo( Set<ConfigProperty> properties, String groupKey, boolean onDemand, ConfigStructureSettings model );

    void validate( String previousValue, ArrayList<ConfigValidationMsg> result, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings model );

    void addConditionsTo( List<ConfigConditionAction> conditions, String categoryKey, boolean onDemand, ConfigStructureSettings model );

    /**
     * @param key the setting key
     * @param value the new value
     * @param model the settings
     * @return what saving needs
     */
    ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings model );

    /**
     * @param onDemand whether the whole structure is requested
     * @param model the settings
     * @return pairs (group key, category key) of categories this provider hides; none by default
     */
    default PairList<String, String> getCategoryVetoes( boolean onDemand, ConfigStructureSettings model ) {
        return new PairList<>();
    }
}
