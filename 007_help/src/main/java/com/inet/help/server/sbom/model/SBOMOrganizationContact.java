package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

/**
 * A contact as defined in the SBOM specification
 */
@JsonData
public class SBOMOrganizationContact 
{
  /**
   * Every field is left out of the JSON when null.
   */
  @JsonExcludeNull
  private String name;
  @JsonExcludeNull
  private String email;
  @JsonExcludeNull
  private String phone;

  private SBOMOrganizationContact() 
  {
    //Empty
  }
}
