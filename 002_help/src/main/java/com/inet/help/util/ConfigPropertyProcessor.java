/*
 * Rewrites a parsed help page in place: each configproperty element whose key attribute names a
 * known config key becomes a text node holding that key's default, translated through a message
 * bundle when a translation exists.
 */
package com.inet.help.util;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Replaces each "configproperty" tag of a help page with the localized default value of the referenced config key.
 */
public class ConfigPropertyProcessor implements HelpPageContentProcessor
{

    private final I18nMessages messages = new I18nMessages("com.inet.help.i18n.defaultConfigLanguages",
            ConfigPropertyProcessor.class);

    @Override
    public void process(String helpKey, Document helpPage, List<HelpPage> pages, Locale locale)
    {
        Elements configProperties = helpPage.getElementsByTag("configproperty");
        for( Element configProp : configProperties )
        {
            // An element whose key attribute yields no ConfigKey (valueOf returns null) stays in
            // the page untouched.
            ConfigKey configKey = ConfigKey.valueOf(configProp.attr("key"));
            if( configKey != null )
            {
                // The default value itself is the message key; a default of 8080 that comes back
                // as "$8080$" falls back to "8080".
                String default_ = messages.getMsg(configKey.getDefault(), new Object[0]);
                // no translation found: use the raw default value
                if( ("$" + configKey.getDefault() + "$").equalsIgnoreCase(default_) )
                {
                    default_ = configKey.getDefault();
                }
                // A text node inserts the value as plain text rather than parsing it as markup.
                configProp.replaceWith(new TextNode(default_));
            }
        }
    }

}
