package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import java.util.List;

/**
 * An organization as supplier, manufacturer or author as per the SBOM specification
 */
@JsonData
public class SBOMOrganization
{

  @JsonExcludeNull
  private String name;
  @JsonExcludeNull
  private List<String> url;
  @JsonExcludeNull
  private List<SBOMOrganizationContact> contact;

  /**
   * There are no accessors; the fields are only read and written by the Json mapping.
   */
  private SBOMOrganization()
  {
    // Empty
  }
}
