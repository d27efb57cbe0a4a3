/*
 * JSON-mapped wrapper that pairs a list of help page descriptions with a canPrint flag; the list
 * is stored as given and is the only field with a getter.
 */
package com.inet.help.api.model;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class HelpPageList
{
  private List<HelpPageDescription> list;
  private boolean canPrint;

  @SuppressWarnings("unused") // used for JSON deserialization
  private HelpPageList()
  {
  }

  public HelpPageList( List<HelpPageDescription> list, boolean canPrint )
  {
    this.list = list;
    this.canPrint = canPrint;
  }

  public List<HelpPageDescription> getList()
  {
    return list;
  }
}
