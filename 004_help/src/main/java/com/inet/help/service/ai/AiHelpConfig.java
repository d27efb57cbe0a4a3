package com.inet.help.service.ai;

import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Configuration keys for AI help search.
 */
public class AiHelpConfig {

    /**
     * Whether the AI help search feature is activated
     */
    @Nonnull
    public static final ConfigKey ACTIVE = new ConfigKey("help.ai.search.active", "true", Boolean.class);

    /**
     * Whether to use the default provider configuration
     */
    @Nonnull
    public static final ConfigKey USE_DEFAULT_PROVIDER = new ConfigKey("help.ai.search.usedefaultprovider", "true", String.class);

    /**
     * The name of a selected ai provider
     */
    @Nonnull
    public static final ConfigKey MANUAL_PROVIDER = new ConfigKey("help.ai.search.manualprovider", "", String.class);

    /**
     * Additional instructions appended to the prompt for AI help search
     */
    @Nonnull
    public static final ConfigKey EXTRA_INSTRUCTIONS = new ConfigKey("help.ai.search.extrainstructions", "", String.class);

}
