// Stand-in for the host's com.inet.classloader.I18nMessages: only the members the help plugin calls.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import com.inet.http.servlet.ClientLocale;

/**
 * The translated messages of a plugin: a ResourceBundle loaded with the class loader of the given class, in the
 * language of the current request ({@code ClientLocale.getThreadLocale()}).
 */
public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the base name of the bundle, e.g. "com.inet.help.i18n.LanguageResources"
     * @param clazz a class of the plugin, its class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> clazz ) {
        this.bundleName = bundleName;
        this.loader = clazz.getClassLoader();
    }

    /**
     * @param locale the language
     * @return the bundle, or null if there is none
     */
    public ResourceBundle getBundle( Locale locale ) {
        try {
            return ResourceBundle.getBundle( bundleName, locale, loader, ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_DEFAULT ) );
        } catch( MissingResourceException e ) {
            return null;
        }
    }

    /**
     * @param key the message key
     * @param args the values for {0}, {1}, ... (MessageFormat is used only when values are given)
     * @return the message in the language of the current request, "$key$" if there is none
     */
    public String getMsg( String key, Object... args ) {
        return getMsg( currentLocale(), key, args );
    }

    /**
     * @param locale the language
     * @param key the message key
     * @param args the values for {0}, {1}, ... (MessageFormat is used only when values are given)
     * @return the message, "$key$" if there is none
     */
    public String getMsg( Locale locale, String key, Object... args ) {
        ResourceBundle bundle = getBundle( locale );
        if( bundle == null || !bundle.containsKey( key ) ) {
            return "$" + key + "$";
        }
        String msg = bundle.getString( key );
        return args == null || args.length == 0 ? msg : new MessageFormat( msg, locale ).format( args );
    }

    /**
     * @param locale the language
     * @return all messages of the language, sorted by key
     */
    public Map<String, String> getMessages( Locale locale ) {
        Map<String, String> result = new TreeMap<>();
        ResourceBundle bundle = getBundle( locale );
        if( bundle != null ) {
            for( String key : bundle.keySet() ) {
                result.put( key, bundle.getString( key ) );
            }
        }
        return result;
    }

    private static Locale currentLocale() {
        return ClientLocale.getThreadLocale();
    }
}
