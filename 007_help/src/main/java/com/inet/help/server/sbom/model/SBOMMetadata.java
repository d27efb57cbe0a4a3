/*
 * Holds the metadata block of a parsed SBOM. Only its component is exposed, and mergeSbom uses
 * that component as the parent of a plugin's top-level components.
 */
package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents a metadata object as per SBOM metadata specification
 */
@JsonData
public class SBOMMetadata
{

  @JsonExcludeNull
  private String timestamp;
  @JsonExcludeNull
  private List<SBOMTool> tools;
  @JsonExcludeNull
  private List<SBOMOrganizationContact> authors;
  private SBOMComponent component;
  @JsonExcludeNull
  private SBOMOrganization manufacture;
  @JsonExcludeNull
  private SBOMOrganization supplier;

  private SBOMMetadata()
  {
    //Empty metadata
  }

  /**
   * @return the component
   */
  public @Nullable SBOMComponent getComponent()
  {
    // This returns null when the JSON metadata has no component entry.
    return component;
  }

}
