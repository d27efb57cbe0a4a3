package com.inet.help.model;

import com.inet.annotations.JsonData;
import com.inet.help.content.merge.PermissionSectionProcessor;
import com.inet.help.pagecache.PageSource;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Datastructure for a helppage. Extra fields for dokuwiki content.
 */
@JsonData
public class InternalHelpPage extends HelpPage
{
  /**
   * The originating {@link PageSource providers} of this page. Since every page might be in multiple books, this is the set of providers
   * that this page should be included in.
   **/
  @Nonnull
  private transient Set<PageSource> originatingProviders = new HashSet<>();

  /** filled by the doku wiki importer */
  private String wikiUrlPrefix;

  /** false if the page is not meant for the current product (set by the search indexing) */
  private boolean visibleForCurrentProduct = true;

  /**
   * @param key
   * @param url
   * @param title
   */
  public InternalHelpPage(String key, String url, String title)
  {
    super(key, url, title);
  }

  /**
   * only for {@link JsonData JsonData}
   *
   */
  public InternalHelpPage()
  {
    super();
  }

  /**
   * @param key
   * @param url
   */
  public InternalHelpPage(String key, String url)
  {
    super(key, url);
  }

  /**
   * @param key
   * @param url
   * @param title
   * @param alternativeKeys
   * @param showInToc
   * @param isAlternative
   * @param originatingProviders
   */
  public InternalHelpPage(@Nonnull String key, String url, String title, @Nonnull List<String> alternativeKeys, boolean showInToc,
                          boolean isAlternative, @Nonnull Set<PageSource> originatingProviders)
  {
    super(key, url, title, alternativeKeys, showInToc, isAlternative);
    // The set is kept by reference, so later changes the caller makes to it show through
    // getOriginatingProviders.
    this.originatingProviders = originatingProviders;
  }

  /**
   * @return the original page providers, since every page might be in multiple books/packages, this is the set of
   *         providers that this page should be included in.
   */
  @Nonnull
  public Set<PageSource> getOriginatingProviders()
  {
    // This is the page's own set. Pages built by the other constructors start with an empty set.
    return originatingProviders;
  }

  /**
   * @return false if the page is not meant for the current product
   */
  public boolean isVisibleForCurrentProduct()
  {
    return visibleForCurrentProduct;
  }

  /**
   * @param visible false if the page is not meant for the current product
   */
  public void setIsVisibleForCurrentProduct(boolean visible)
  {
    this.visibleForCurrentProduct = visible;
  }

  /**
   * @return a copy of this page without its child pages
   */
  @Nonnull
  public InternalHelpPage duplicate()
  {
    InternalHelpPage copy = new InternalHelpPage(getKey(), getUrl(), getTitle(), new ArrayList<>(getAlternativeKeys()), super.showInToc(),
                                                 isAlternative(), new HashSet<>(originatingProviders));
    copy.visibleForCurrentProduct = visibleForCurrentProduct;
    copy.setNeedShowInTocCheck(isNeedShowInTocCheck());
    copy.getTags().addAll(getTags());
    copy.wikiUrlPrefix = wikiUrlPrefix;
    return copy;
  }

  /**
   * Sets the prefix for wiki urls of this page. This is derived from the path of the toc xml
   *
   * @param wikiUrlPrefix
   */
  public void setWikiUrlPrefix(String wikiUrlPrefix)
  {
    this.wikiUrlPrefix = wikiUrlPrefix;
  }

  /**
   * called when parsing the xml toc. split tags into separate set entries.
   *
   * @param tags space separated list of tags
   */
  public void setTags(String tags)
  {
    //dokuwiki provides the tags as a single string.
    if (tags == null || tags.isEmpty())
    {
      // A null or empty tag string keeps the existing tags instead of clearing them.
      return;
    }
    // The tags are changed in place through the set that getTags returns.
    Set<String> tagsSet = getTags();
    tagsSet.clear();
    // Existing tags are replaced, not merged. "a b" gives {"a", "b"}, and "a  b" also adds an
    // empty tag "" because of the double space.
    tagsSet.addAll(Arrays.asList(tags.split(" ")));
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append(super.toString());

    // Extends the parent's text. A null prefix is printed as "null" inside the quotes.
    result.append(",\"wikiUrlPrefix\":\"");
    result.append(wikiUrlPrefix);
    result.append("\"");

    return result.toString();
  }

  @Override
  public boolean showInToc()
  {
    // A page whose own flag is set still stays out of the toc unless the user matches its permission tags.
    return super.showInToc() && PermissionSectionProcessor.matchesPermissionTags(new ArrayList<>(getTags()));
  }
}
