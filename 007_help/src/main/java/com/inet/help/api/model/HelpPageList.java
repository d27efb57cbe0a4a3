package com.inet.help.api.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.WellKnownWebsites;

import java.util.List;

/**
 * Contains coreAppliction, all application modules and other pages.
 * 
 */
@JsonData
public class HelpPageList {

    private HelpPageDescription coreApplication;

    private List<HelpPageDescription> applicationModules;

    private List<HelpPageDescription> other;

    // control if printing should be enabled
    private boolean canPrint;

    // control if the ai search should be enabled
    private boolean aiHelpSearchEnabled;

    // Name of application to display
    private String applicationName;

    // link to open the public help center docs (only on private help centers)
    @JsonExcludeNull
    private String publicDocCenter;

    /**
     * Private constructor for deserialisation
     */
    private HelpPageList()
    {
    }

    /**
     * Constructor to create the HelpPageDescription-Object
     * 
     * @param coreApplication the core application
     * @param applicationModules the application modules
     * @param other the other pages that are not part of the apps
     * @param canPrint if printing should be enabled
     * @param aiHelpSearchEnabled if the aisearch should be enabled
     */
    public HelpPageList( HelpPageDescription coreApplication, List<HelpPageDescription> applicationModules,
                         List<HelpPageDescription> other, boolean canPrint, boolean aiHelpSearchEnabled )
    {
        this.coreApplication = coreApplication;
        this.applicationModules = applicationModules;
        this.other = other;
        this.canPrint = canPrint;
        this.aiHelpSearchEnabled = aiHelpSearchEnabled;
        // The name is read once, at construction, not when the object is serialized.
        this.applicationName = ApplicationDescription.get().getApplicationName();
        // Boolean.getBoolean reads the JVM system property, which counts as true only for "true"
        // in any case. If the property is unset or has any other value, the server counts as a
        // private help center.
        if( !Boolean.getBoolean( "IS_PUBLIC_HELPCENTER" ) )
        {
            // On a public help center this stays null and @JsonExcludeNull leaves it out of the
            // JSON. Otherwise it is the documentation base URL followed by the core plugin id and
            // "/help".
            publicDocCenter = WellKnownWebsites.DOCUMENTATION_BASE_URL + ServerPluginManager.getInstance().getCorePluginId() + "/help";
        }
    }

}
