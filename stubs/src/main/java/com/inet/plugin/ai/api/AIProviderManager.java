// Stand-in for the host's AI plugin API: only the members the help plugin calls.
package com.inet.plugin.ai.api;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

/**
 * Lists the configured AI providers and hands out their communicators. The providers are the JSON array of the
 * configuration key {@link #AI_PROVIDERS} (system property "ai.providers"), entries with a "displayname"; by
 * default one stand-in provider. The first entry is the default provider; "[]" means no provider is configured.
 */
public class AIProviderManager {

    /**
     * The configured providers as JSON array, e.g. [{"displayname":"Stand-in provider"}].
     */
    public static final ConfigKey AI_PROVIDERS = new ConfigKey( "ai.providers", "[{\"displayname\":\"Stand-in provider\"}]", String.class );

    private static final AIProviderManager INSTANCE = new AIProviderManager();

    public static AIProviderManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the communicator of the first configured provider, null if none is configured
     */
    public Communicator getDefaultCommunicator() {
        List<String> names = providerNames();
        return names.isEmpty() ? null : new Communicator( names.get( 0 ) );
    }

    /**
     * @param name the display name of a provider
     * @return its communicator, null if no provider has this name
     */
    public Communicator getCommunicator( String name ) {
        return providerNames().contains( name ) ? new Communicator( name ) : null;
    }

    private static List<String> providerNames() {
        List<String> names = new ArrayList<>();
        try {
            for( JsonElement provider : JsonParser.parseString( new ConfigValue<String>( AI_PROVIDERS ).get() ).getAsJsonArray() ) {
                JsonElement name = provider.getAsJsonObject().get( "displayname" );
                if( name != null && !name.getAsString().isBlank() ) {
                    names.add( name.getAsString() );
                }
            }
        } catch( RuntimeException e ) {
            // an unreadable setting means no provider
        }
        return names;
    }
}
