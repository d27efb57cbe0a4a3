/*
 * Turns per-language JSON concept files, bundled as class resources, into a plain-text block of
 * concept names and vocabulary lists. getConceptsForLanguage normalizes the language and memoizes
 * the result per language in a shared concurrent cache. On a cache miss, loadConcepts locates the
 * resource in a folder resolved once from the core plugin id, falls back to the English file, and
 * has formatConcepts render the parsed map. Every failure path yields an empty string instead of
 * an exception.
 */
package com.inet.help.service.ai.util;

import com.inet.help.HelpServerPlugin;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads and formats AI search concepts from static JSON files.
 */
public class ConceptLoader {

    /**
     * Keyed by normalized language, where the empty key stands for English. Values are the
     * formatted text, and empty results are stored too, so a missing or unreadable file is not
     * loaded again while the class stays loaded.
     */
    private static final Map<String, String> conceptCache = new ConcurrentHashMap<>();

    /**
     * Resolved lazily on first use and declared volatile, so the double-checked lock in
     * getCorePluginFolder publishes the finished value to other threads.
     */
    private static volatile String corePluginFolder;

    /**
     * Returns the resource folder name for the core plugin flavour.
     */
    private static @Nonnull String getCorePluginFolder() {
        if (corePluginFolder == null) {
            synchronized (ConceptLoader.class) {
                // The second check inside the lock stops callers that raced past the first check
                // from resolving the folder again.
                if (corePluginFolder == null) {
                    corePluginFolder = resolvePluginFolder(ServerPluginManager.getInstance().getCorePluginId());
                }
            }
        }
        return corePluginFolder;
    }

    private static @Nonnull String resolvePluginFolder(@Nonnull String coreId) {
        // Known core ids map to their folder names regardless of case; any unlisted id shares the
        // default folder.
        switch (coreId.toLowerCase()) {
            case "clearreports":
                return "clear-reports";
            case "cowork":
                return "cowork";
            case "pdfc":
                return "pdfc";
            case "shared":
                return "shared";
            case "helpdesk":
            default:
                return "helpdesk";
        }
    }

    /**
     * Returns concepts formatted for the given language. Falls back to English when no localized file exists.
     *
     * @param language ISO 639-1 code (e.g. "en", "de"); {@code null} or empty returns English directly
     * @return formatted concepts, or empty string if the file cannot be loaded
     */
    public static @Nonnull String getConceptsForLanguage(@Nullable String language) {
        // Null, empty and "en" all collapse to the empty key, so every English request shares one
        // cache entry and loads the unsuffixed file. Other codes are only lowercased, e.g. "DE"
        // becomes "de".
        String lang = language != null ? language.toLowerCase() : "";
        if (lang.isEmpty() || lang.equals("en")) {
            lang = "";
        }
        // computeIfAbsent loads each key at most once. loadConcepts never touches the map itself,
        // so its recursive fallback does not re-enter computeIfAbsent.
        return conceptCache.computeIfAbsent(lang, ConceptLoader::loadConcepts);
    }

    private static @Nonnull String loadConcepts(@Nonnull String lang) {
        String folder = getCorePluginFolder();
        // For language "de" this builds concepts_de.json; for English it builds concepts.json,
        // both inside the chosen folder.
        String fileName = "concepts" + (lang.isEmpty() ? "" : "_" + lang) + ".json";
        String resourcePath = "/com/inet/help/service/ai/data/" + folder + "/" + fileName;
        try (InputStream is = ConceptLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                // A missing localized file falls back to the English file, and that text is cached
                // under the localized key. A missing English file ends the recursion with an empty
                // string.
                if (!lang.isEmpty()) {
                    return loadConcepts("");
                }
                return "";
            }
            String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return formatConcepts(json);
        } catch (IOException e) {
            HelpServerPlugin.LOGGER.error("Failed to load concepts from " + resourcePath + ": " + e.getMessage());
            return "";
        }
    }

    private static @Nonnull String formatConcepts(@Nonnull String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> conceptsMap = (Map<String, Object>) new Json().fromJson(json, Map.class);

            // Each concept becomes two lines: name Export with vocabulary [pdf, print] renders as
            // "CONCEPT NAME: Export" followed by "(VOCABULARY: pdf,print)", with terms joined by
            // commas and no spaces.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : conceptsMap.entrySet()) {
                String conceptName = entry.getKey();
                // Entries whose value is not an object, or whose VOCABULARY is missing or not an
                // array, are skipped without failing the rest of the file.
                if (!(entry.getValue() instanceof Map)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> conceptData = (Map<String, Object>) entry.getValue();
                if (!(conceptData.get("VOCABULARY") instanceof List)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<String> vocab = (List<String>) conceptData.get("VOCABULARY");
                sb.append("CONCEPT NAME: " + conceptName).append("\n");
                sb.append("(VOCABULARY: ");
                boolean first = true;
                for (String term : vocab) {
                    if (!first) {
                        sb.append(",");
                    }
                    sb.append(term);
                    first = false;
                }
                sb.append(")\n");
            }
            return sb.toString();
        } catch (Exception e) {
            HelpServerPlugin.LOGGER.error("Failed to parse concepts JSON: " + e.getMessage(), e);
            return "";
        }
    }
}
