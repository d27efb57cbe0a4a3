package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The component entry for the sbom's component list.
 */
@JsonData
public class SBOMComponent
{
  /**
   * The JSON names "mime-type" and "bom-ref" differ from the field names. Fields marked
   * JsonExcludeNull are left out while null.
   */
  @JsonField(name = "mime-type") @JsonExcludeNull private String mimeType;
  @JsonField(name = "bom-ref") @JsonExcludeNull private String bomRef;
  private String type;
  private String name;
  @JsonExcludeNull private SBOMOrganization supplier;
  @JsonExcludeNull private String publisher;
  private String group;
  @JsonExcludeNull private String version;
  @JsonExcludeNull private String description;
  @JsonExcludeNull private String scope;
  @JsonExcludeNull private String copyright;
  @JsonExcludeNull private String cpe;
  @JsonExcludeNull private String purl;
  @JsonExcludeNull private List<SBOMComponent> components;

  /**
   * Types of sbom component.
   */
  public enum ComponentType
  {
    /**
     * Constant names are the JSON values, except operatingSystem, which is written as
     * "operating-system".
     */
    application, framework, library, container, operatingSystem, device, firmware, file;

    @Override
    public String toString()
    {
      if ( this.equals( operatingSystem ) )
      {
        return "operating-system";
      }
      return super.toString();
    }

    /**
     * Helper to convert a sbom string type to the enum value.
     * @param type the type string to convert to enum.
     * @return the enum value for the sbom type string.
     */
    public static ComponentType parse(String type)
    {
      if ( "operating-system".equals( type ))
      {
        return operatingSystem;
      }
      else
      {
        // Any other string must match a constant name exactly. Otherwise valueOf throws
        // IllegalArgumentException, and a null type throws NullPointerException.
        return valueOf( type );
      }
    }
  }

  /**
   * @return the type of the component. See {@link ComponentType}.
   */
  public ComponentType getType()
  {
    // The type is kept as a raw string and parsed on each call, so an unknown value only fails
    // when getType is called.
    return ComponentType.parse( type );
  }

  /**
   * @return all components directly associated with this component. Never returns null.<br>
   * <b>IMPORTANT</b>: The list is read only and must not be modified.
   */
  @Nonnull
  public List<SBOMComponent> getComponents()
  {
    if ( components == null )
    {
      // This empty list is not stored, so adding to it changes nothing; use addComponent instead.
      return new ArrayList<>();
    }
    return components;
  }

  /**
   * Add a sbom component to this component.
   * @param component The component to add to this component.
   */
  public void addComponent( @Nonnull SBOMComponent component )
  {
    if( components == null )
    {
      components = new ArrayList<>();
    }
    // A non-ArrayList list is copied so the append below works on fixed-size or read-only lists.
    if ( !(components instanceof ArrayList) )
    {
      components = new ArrayList<>( components );
    }
    components.add( component );
  }

}
