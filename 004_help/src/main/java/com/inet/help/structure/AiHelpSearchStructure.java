package com.inet.help.structure;

import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.help.service.ai.AiHelpConfig;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.api.AIProviderManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contributes the AI help search settings to the configuration structure: one category under the
 * AI category group, one property group, and three properties. addCategoriesTo,
 * addPropertyGroupsTo and addPropertiesTo each respond only to their own key, so the structure is
 * built level by level as group, category and property-group keys are passed in. The provider
 * select list is rebuilt on every call from the stored AI provider setting. Conditions make the
 * provider and instruction fields editable only while the feature is active, and validate and save
 * add no behaviour.
 */
public class AiHelpSearchStructure extends AbstractStructureProvider {

    /**
     * Holds the stored AI provider list as a JSON string; it is read again each time the provider
     * select is built.
     */
    private static final ConfigValue<String> aiProvidersSetting = new ConfigValue(AIProviderManager.AI_PROVIDERS);

    public AiHelpSearchStructure() {
        // Resource bundle base name that translate uses for every label below.
        super("com.inet.help.structure.i18n.ConfigStructure");
    }

    /**
     * Adds no groups of its own; the category is attached through addCategoriesTo instead.
     */
    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean onDemand, @Nonnull ConfigStructureSettings model) { }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean onDemand, @Nonnull ConfigStructureSettings model) {
        if("categorygroup.ai".equals(groupKey)) {
            // The category is added only for on-demand requests, so a call with onDemand false
            // gets nothing from this provider.
            if(onDemand) {
                categories.add(new ConfigCategory(503, "category.ai.helpsearch", (translate(model, "category.ai.helpsearch")), "ai-integration.helpsearch"));
            }
        }
    }

    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey) {
        if("category.ai.helpsearch".equals(categoryKey)) {
            // The icon is resolved relative to this class's package; any other category key gets
            // null.
            return getClass().getResource("ai_helpsearch_48.svg");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryKey, boolean onDemand, @Nonnull ConfigStructureSettings model) {
        if("category.ai.helpsearch".equals(categoryKey)) {
            // This is the only property group in the category, and addPropertiesTo fills it.
            groups.add(new ConfigPropertyGroup(100, "group.ai.helpsearch.provider", translate(model, "group.ai.helpsearch.provider")));
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String groupKey, boolean onDemand, @Nonnull ConfigStructureSettings model) {
        if("group.ai.helpsearch.provider".equals(groupKey)) {
            addBooleanTo(properties, AiHelpConfig.ACTIVE, model);
            final List<LocalizedKey> providers = new ArrayList<>();
            ArrayList<HashMap<String, String>> aiProvidersVal;
            try {
                final String aiProviders = aiProvidersSetting.get();
                // Parses a JSON array of objects into maps. Any failure, such as malformed JSON,
                // leaves an empty provider list, so the select still offers the default entry.
                aiProvidersVal = (ArrayList<HashMap<String, String>>)new Json().fromJson(aiProviders,
                        new JsonParameterizedType(ArrayList.class, HashMap.class), Json.NULL_MAP);
            } catch (Exception e) {
                aiProvidersVal = new ArrayList<>();
            }
            aiProvidersVal.forEach(provider -> {
                // The display name serves as both the stored key and the label, so the saved
                // MANUAL_PROVIDER value is the display name. Entries with a missing or blank name
                // are dropped.
                String displayName = provider.get("displayname");
                if(displayName != null && !displayName.isBlank()) {
                    providers.add(new LocalizedKey(displayName, displayName));
                }
            });
            // Inserted at index 0 after the loop, so the default entry always comes first, even
            // when the provider list is empty.
            providers.add(0, new LocalizedKey("__DEFAULT__", translate(model, "aiprovider.default")));
            // preselect the default provider when none is set or the default provider is to be used
            String manual = model.getValue(AiHelpConfig.MANUAL_PROVIDER);
            if(manual == null || manual.isBlank()) {
                manual = "__DEFAULT__";
            }
            // The use-default flag overrides a stored manual choice; e.g. a manual value "Provider
            // A" with use-default "true" still preselects __DEFAULT__.
            String useDefaultProvider = model.getValue(AiHelpConfig.USE_DEFAULT_PROVIDER);
            if( useDefaultProvider != null && Boolean.parseBoolean(useDefaultProvider) ) {
                manual = "__DEFAULT__";
            }
            addSelectTo(properties, AiHelpConfig.MANUAL_PROVIDER, manual, model, providers);
            // Extra instructions are shown with the multi-line text editor type.
            addTo(properties, AiHelpConfig.EXTRA_INSTRUCTIONS, "MultiLineText", model);
        }
    }

    /**
     * Adds no validation messages or conditions for any value.
     */
    @Override
    public void validate(@Nullable String previousValue, @Nonnull ArrayList<ConfigValidationMsg> result, @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings model) {
    }

    @Override
    public void addConditionsTo(@Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean onDemand, @Nonnull ConfigStructureSettings model) {
        if("category.ai.helpsearch".equals(categoryKey)) {
            // Both dependent fields share one condition: they are enabled only while the ACTIVE
            // value equals the string "true".
            ConfigCondition condition = new ConfigCondition(ConfigCondition.Operation.Equals, AiHelpConfig.ACTIVE.getKey(), "true");
            conditions.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable, AiHelpConfig.MANUAL_PROVIDER.getKey(), condition));
            conditions.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable, AiHelpConfig.EXTRA_INSTRUCTIONS.getKey(), condition));
        }
    }

    /**
     * Reports SaveState.NONE for every key and performs no custom handling of the saved value.
     */
    @Override
    public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings model) {
        return ConfigStructure.SaveState.NONE;
    }
}
