package com.inet.help.service.ai;

import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Configuration keys for AI help search. searchActive defaults to "true". An empty manualProvider
 * or "__DEFAULT__" selects the default provider, and extraInstructions is passed to the prompt
 * builder.
 */
public class AiHelpSearchConfig {

    /**
     * Configuration key for enabling AI-powered help search.
     */
    @Nonnull
    public static final ConfigKey searchActive =
            new ConfigKey("help.ai.search.active", "true", Boolean.class);

    /**
     * Configuration key for using the default AI provider.
     */
    @Nonnull
    public static final ConfigKey useDefaultProvider =
            new ConfigKey("help.ai.search.usedefaultprovider", "true", String.class);

    /**
     * Configuration key for the AI provider to use for help search. A blank value or {@code __DEFAULT__} selects
     * the default provider.
     */
    @Nonnull
    public static final ConfigKey manualProvider =
            new ConfigKey("help.ai.search.manualprovider", "", String.class);

    /**
     * Configuration key for extra instructions to be included in the AI prompt.
     */
    @Nonnull
    public static final ConfigKey extraInstructions =
            new ConfigKey("help.ai.search.extrainstructions", "", String.class);
}
