package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

/**
 * Represents a Tool object as per SBOM metadata tool specification
 */
@JsonData
public class SBOMTool
{

  @JsonExcludeNull
  private String vendor;
  @JsonExcludeNull
  private String name;
  @JsonExcludeNull
  private String version;

  /**
   * The constructor is private; instances come from Json parsing.
   */
  private SBOMTool()
  {
    //Empty
  }
}
