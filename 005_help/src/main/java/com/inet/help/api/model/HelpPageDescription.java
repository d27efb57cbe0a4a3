/*
 * Serializable node of a help table of contents: a key, its URL, a display title, nested child
 * descriptions and alternative keys. Callers add children through the live list that getChildPages
 * returns. setAlternativeKeys replaces the alternative keys as a whole.
 */
package com.inet.help.api.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Description of a help key and its url
 *
 */
@JsonData
public class HelpPageDescription
{
  private String key;

  private String url;

  private String title;

  private List<HelpPageDescription> childPages = new ArrayList<>();

  private List<String> alternativeKeys = new ArrayList<>();
  
  @SuppressWarnings("unused")
  private HelpPageDescription()
  {
    // used for JSON deserialization
  }

  public HelpPageDescription( String key, String url, String title )
  {
    this.key = key;
    this.url = url;
    this.title = title;
  }

  public List<HelpPageDescription> getChildPages()
  {
    return childPages;
  }

  public void setAlternativeKeys(List<String> alternativeKeys) {
    // Copying through a HashSet removes duplicate keys but does not keep their order; a null
    // argument throws NullPointerException.
    this.alternativeKeys = new ArrayList<>(new HashSet<>(alternativeKeys));
  }
}
