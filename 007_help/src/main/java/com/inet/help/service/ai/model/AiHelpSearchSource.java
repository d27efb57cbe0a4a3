package com.inet.help.service.ai.model;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A help article that contributed to an AI help answer.
 */
@JsonData
public class AiHelpSearchSource {

  private final String title;

  private final String key;

  private final String url;

  private final String snippet;

  private final int rank;

  /**
   * Create a new source.
   *
   * @param title   article title
   * @param key     article key
   * @param url     sanitized article URL
   * @param snippet optional snippet
   * @param rank    relevance rank (0-based, lower is more relevant)
   */
  public AiHelpSearchSource( @Nonnull String title, @Nonnull String key, @Nonnull String url, @Nullable String snippet, int rank ) {
    // Title, key and URL must not be null, so their getters can keep their Nonnull contract. Only
    // the snippet may be null.
    this.title = Objects.requireNonNull( title );
    this.key = Objects.requireNonNull( key );
    this.url = Objects.requireNonNull( url );
    this.snippet = snippet;
    // The rank is stored as given, with no range check. Callers assign it from 0 upward, and lower
    // means more relevant.
    this.rank = rank;
  }

  /**
   * Get the article title.
   *
   * @return title
   */
  @Nonnull
  public String getTitle() {
    return title;
  }

  /**
   * Get the article key.
   *
   * @return key
   */
  @Nonnull
  public String getKey() {
    return key;
  }

  /**
   * Get the sanitized article URL.
   *
   * @return URL
   */
  @Nonnull
  public String getUrl() {
    return url;
  }

  /**
   * Get an optional article snippet.
   *
   * @return snippet or null
   */
  @Nullable
  public String getSnippet() {
    return snippet;
  }

  /**
   * Get the relevance rank.
   *
   * @return rank (0-based, lower is more relevant)
   */
  public int getRank() {
    return rank;
  }
}
