/*
 * Contributes the AI help search settings to the configuration structure. In advanced mode it adds
 * a category under the AI category group, one property group inside it, and that group's
 * properties for switching the search on, choosing an AI provider and entering extra prompt
 * instructions. The provider choices come from the stored AI provider list, parsed from JSON on
 * each build and headed by a default entry. Conditions enable the provider and instruction fields
 * only while the search is active. This provider adds no groups, no validation and no save
 * handling of its own.
 */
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
import com.inet.help.service.ai.AiHelpSearchConfig;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.api.AIProviderManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds structure entries for the AI help search configuration.
 */
public class AiHelpSearchConfigStructure extends AbstractStructureProvider {

  /**
   * Holds the AI provider list setting as a raw JSON string, read on each build of the property
   * group rather than cached here.
   */
  private static final ConfigValue<String> providersSetting = new ConfigValue<>( AIProviderManager.AI_PROVIDERS );

  /**
   * Create a new structure provider.
   */
  public AiHelpSearchConfigStructure() {
    // Resource bundle that translate uses for the category, group and default-provider labels.
    super( "com.inet.help.structure.i18n.ConfigStructure" );
  }

  /**
   * No groups of its own; the category attaches to the "categorygroup.ai" group.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> items, boolean advancedMode,
                           @Nonnull ConfigStructureSettings settings ) {
    // no groups needed
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> items, @Nonnull String groupKey, boolean advancedMode,
                               @Nonnull ConfigStructureSettings settings ) {
    // The category is offered only in advanced mode and only under the AI category group; nothing
    // is added otherwise.
    if( "categorygroup.ai".equals( groupKey ) && advancedMode ) {
      items.add( new ConfigCategory( 503, "category.ai.helpsearch",
                                     translate( settings, "category.ai.helpsearch" ),
                                     "ai-integration.helpsearch" ) );
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String path ) {
    // The icon is looked up relative to this class's package; any other path gets null.
    if( "category.ai.helpsearch".equals( path ) ) {
      return getClass().getResource( "ai_helpsearch_48.svg" );
    }
    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> items, @Nonnull String categoryKey,
                                   boolean advancedMode, @Nonnull ConfigStructureSettings settings ) {
    // A single property group holds every setting of the category.
    if( "category.ai.helpsearch".equals( categoryKey ) ) {
      items.add( new ConfigPropertyGroup( 100, "group.ai.helpsearch.provider",
                                          translate( settings, "group.ai.helpsearch.provider" ) ) );
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> items, @Nonnull String propertyGroupKey,
                               boolean advancedMode, @Nonnull ConfigStructureSettings settings ) {
    if( "group.ai.helpsearch.provider".equals( propertyGroupKey ) ) {
      addBooleanTo( items, AiHelpSearchConfig.searchActive, settings );

      List<LocalizedKey> results = new ArrayList<>();
      ArrayList<HashMap<String, Object>> providers;
      // Expects a JSON array of objects; any exception while reading or parsing leaves the list
      // empty, so only the default entry is offered.
      try {
        String json = providersSetting.get();
        providers = (ArrayList<HashMap<String, Object>>)new Json().fromJson( json, new JsonParameterizedType(
                                                                          ArrayList.class, new Type[] { HashMap.class } ), Json.NULL_MAP );
      } catch( Exception e ) {
        providers = new ArrayList<>();
      }
      providers.forEach( ( provider ) -> {
        String displayName = (String)provider.get( "displayname" );
        // Providers without a non-blank displayname are skipped. The display name serves as both
        // the stored value and the label, so two providers with the same name give two identical
        // entries.
        if( displayName != null && !displayName.isBlank() ) {
          String value = displayName;
          results.add( new LocalizedKey( value, value ) );
        }
      } );

      // Inserted at index 0 after the loop so the default choice heads the list; "__DEFAULT__" is
      // the stored value and only its label is translated.
      results.add( 0, new LocalizedKey( "__DEFAULT__",
                                        translate( settings, "aiprovider.default" ) ) );
      String manual = settings.getValue( AiHelpSearchConfig.manualProvider );
      // A blank or unset manual provider is shown as the default entry.
      if( manual == null || manual.isBlank() ) {
        manual = "__DEFAULT__";
      }
      String useDefault = settings.getValue( AiHelpSearchConfig.useDefaultProvider );
      // A useDefaultProvider value of true overrides any stored manual choice; for example, manual
      // "ProviderA" with useDefault "true" is shown as "__DEFAULT__".
      if( useDefault != null && Boolean.parseBoolean( useDefault ) ) {
        manual = "__DEFAULT__";
      }
      // Unlike the boolean and text settings, the select gets its current value passed in
      // explicitly, so the default-provider overrides above decide what is shown selected.
      addSelectTo( items, AiHelpSearchConfig.manualProvider, manual, settings, results );

      addTo( items, AiHelpSearchConfig.extraInstructions, "MultiLineText", settings );
    }
  }

  /**
   * Accepts every input and adds no messages or conditions.
   */
  @Override
  public void validate( @Nullable String propertyGroupKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings settings ) {
    // no validation
  }

  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionsOut, @Nonnull String categoryKey,
                               boolean advancedMode, @Nonnull ConfigStructureSettings settings ) {
    if( "category.ai.helpsearch".equals( categoryKey ) ) {
      // Both actions share one condition: the manual provider and extra instructions are enabled
      // only while searchActive equals "true", and the active switch itself stays editable.
      ConfigCondition cond = new ConfigCondition( ConfigCondition.Operation.Equals,
                                                 AiHelpSearchConfig.searchActive.getKey(),
                                                 "true" );
      conditionsOut.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable,
                                                    AiHelpSearchConfig.manualProvider.getKey(),
                                                    cond ) );
      conditionsOut.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable,
                                                    AiHelpSearchConfig.extraInstructions.getKey(),
                                                    cond ) );
    }
  }

  @Override
  public ConfigStructure.SaveState save( String propertyKey, String value, @Nonnull ConfigStructureSettings settings ) {
    // Returns NONE for every key without acting on the value.
    return ConfigStructure.SaveState.NONE;
  }

}
