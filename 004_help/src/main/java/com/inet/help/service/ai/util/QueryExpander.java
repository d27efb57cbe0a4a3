/*
 * Asks an AI communicator to turn a user query into a short list of search keywords taken from the
 * ConceptLoader vocabulary, then parses the free-text reply. expandQuery builds the prompt, sends
 * it asynchronously and blocks on a future for at most ten seconds. parseExpansions normalizes
 * line-based, numbered, bulleted or comma-separated replies into a deduplicated list. When no
 * communicator is given, maxTerms is at most one, or the request fails or times out, the result is
 * just the original query.
 */
package com.inet.help.service.ai.util;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.Communicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Query expansion via concept vocabulary.
 */
public class QueryExpander {

    /**
     * Returns a list of up to {@code maxTerms} expanded queries.
     *
     * @return expanded queries, or singleton {@code [query]} on fallback
     */
    public @Nonnull List<@Nonnull String> expandQuery(@Nullable Communicator communicator, @Nonnull String query, int maxTerms, @Nonnull Locale locale) {
        if (communicator == null || maxTerms <= 1) {
            return Collections.singletonList(query);
        }
        // Requests are capped at five terms regardless of maxTerms; with maxTerms 8, at most 5 are
        // asked for and kept.
        int effectiveMaxTerms = Math.min(maxTerms, 5);
        String prompt = buildExpansionPrompt(query, effectiveMaxTerms, locale);
        // The callback bridges the communicator's asynchronous reply into this future. An error
        // text completes it exceptionally, so the wait below fails and takes the fallback.
        CompletableFuture<String> responseFuture = new CompletableFuture<>();
        communicator.runRequest("help-ai-search-expand", prompt, response -> {
            if (response.getErrorText() != null) {
                responseFuture.completeExceptionally(new IOException(response.getErrorText()));
            } else {
                responseFuture.complete(response.getResponseText());
            }
        });

        try {
            // A timeout, an interruption, an error reply or an exception while parsing all land in
            // the catch and yield the original query. A successful expansion does not add the
            // original query on its own.
            String content = responseFuture.get(10000, java.util.concurrent.TimeUnit.MILLISECONDS);
            return parseExpansions(query, content, effectiveMaxTerms);
        } catch (Exception e) {
            return Collections.singletonList(query);
        }
    }

    private @Nonnull String buildExpansionPrompt(@Nonnull String query, int maxTerms, @Nonnull Locale locale) {
        String conceptsBlock = ConceptLoader.getConceptsForLanguage(locale.getLanguage());
        // When the concept block is non-empty it ends with a newline, so "Query:" starts on its
        // own line.
        return "Generate up to " + maxTerms + " VOCABULARY keywords to search for help pages that should answer this query. Return one SINGLE word or phrase per line, no numbering, or extra text. To do so, find 1-3 of the following concepts that, if understood, would likely answer the query. Then pick and return up to 5 of their most applicable VOCABULARY words/phrases to use - verbatim - for searching help pages to answer the query. Do NOT include any of CONCEPT NAMEs themselves but only include up to 5 of the VOCABULARY words/phrases.\n"
                + conceptsBlock + "Query: " + query;
    }

    private @Nonnull List<@Nonnull String> parseExpansions(@Nonnull String query, @Nullable String content, int maxTerms) {
        if (StringFunctions.isEmpty(content)) {
            return Collections.singletonList(query);
        }

        List<String> lines = new ArrayList<>();
        for (String line : content.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }

        // A single non-empty line may hold the whole list inline. It is replaced only when
        // splitting gives at least two parts; e.g. "pdf, print; mail" becomes three entries.
        if (lines.size() == 1 && maxTerms > 1) {
            List<String> inlineParts = splitInlineList(lines.get(0));
            if (inlineParts.size() > 1) {
                lines = inlineParts;
            }
        }

        Set<String> unique = new LinkedHashSet<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // Strips a leading list number such as "1. " or "2) ", then bullet markers such as "-
            // " or "• ". A marker with no whitespace after it stays part of the term.
            String cleaned = trimmed.replaceFirst("^\\d+[\\).]?\\s+", "").trim();
            cleaned = cleaned.replaceFirst("^[\\-*•]+\\s+", "").trim();
            if (!cleaned.isEmpty()) {
                unique.add(cleaned);
            }
            // The LinkedHashSet drops exact duplicates while keeping the reply's order, and the
            // loop stops once maxTerms distinct terms are collected.
            if (unique.size() >= maxTerms) {
                break;
            }
        }

        return new ArrayList<>(unique);
    }

    private @Nonnull List<String> splitInlineList(@Nonnull String line) {
        List<String> result = new ArrayList<>();

        // Numbered lists are tried first. The lookahead split keeps each number with its term,
        // e.g. "1. export 2. print" gives "1. export" and "2. print", which the caller then
        // strips.
        if (line.matches(".*\\d+[\\).]\\s+.*")) {
            String[] parts = line.split("(?=\\d+[\\).]\\s+)");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
            if (result.size() > 1) {
                return result;
            }
            // Fewer than two numbered parts means this split found no list, so the result is reset
            // before trying comma and semicolon separators.
            result.clear();
        }

        if (line.contains(",") || line.contains(";")) {
            String[] parts = line.split("[,;]");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }

        // May return an empty or single-element list; the caller treats both as "no inline list"
        // and keeps the original line.
        return result;
    }
}
