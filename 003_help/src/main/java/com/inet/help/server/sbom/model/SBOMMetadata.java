package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Describes an sboms metadata information.
 */
@JsonData
public class SBOMMetadata
{
  @JsonExcludeNull private String timestamp;
  @JsonExcludeNull private List<SBOMTool> tools;
  @JsonExcludeNull private List<SBOMOrganizationContact> authors;
  /**
   * Unlike the other metadata fields, this is serialized even when null. mergeSbom nests a merged
   * SBOM's components under it.
   */
  private SBOMComponent component;
  @JsonExcludeNull private SBOMOrganization manufacture;
  @JsonExcludeNull private SBOMOrganization supplier;

  /**
   * Constructor used for de-serialization
   */
  private SBOMMetadata(){}

  /**
   * @return the component for the metadata information. Most likely the top level component of this SBOM.
   */
  @Nullable
  public SBOMComponent getComponent()
  {
    // When this is null, mergeSbom attaches none of that SBOM's components.
    return component;
  }

}
