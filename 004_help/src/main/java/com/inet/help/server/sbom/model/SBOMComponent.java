/*
 * JSON data model of one SBOM component, with fields mapped to JSON keys, hyphenated keys renamed,
 * and most optional fields left out when null. Components nest through their own components list,
 * which is created only on the first add.
 */
package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonData
public class SBOMComponent
{

  public enum ComponentType
  {
    application,
    framework,
    library,
    container,
    operatingSystem,
    device,
    firmware,
    file;

    /**
     * Only operatingSystem gets the hyphenated JSON spelling; every other constant prints its own
     * name.
     */
    @Override
    public String toString()
    {
      if( equals( ComponentType.operatingSystem ) )
      {
        return "operating-system";
      }
      return super.toString();
    }

    /**
     * Reverses toString. Any other value goes to valueOf, which throws for null or unknown names.
     */
    public static ComponentType parse( String value )
    {
      if( "operating-system".equals( value ) )
      {
        return ComponentType.operatingSystem;
      }

      return ComponentType.valueOf( value );
    }
  }

  @JsonExcludeNull
  @JsonField(name = "mime-type")
  private String mimeType;

  @JsonExcludeNull
  @JsonField(name = "bom-ref")
  private String bomRef;

  private String type;

  private String name;

  @JsonExcludeNull
  private SBOMOrganization supplier;

  @JsonExcludeNull
  private String publisher;

  private String group;

  @JsonExcludeNull
  private String version;

  @JsonExcludeNull
  private String description;

  @JsonExcludeNull
  private String scope;

  @JsonExcludeNull
  private String copyright;

  @JsonExcludeNull
  private String cpe;

  @JsonExcludeNull
  private String purl;

  @JsonExcludeNull
  private List<SBOMComponent> components;

  /**
   * The type is kept as a raw string and parsed on each call, so an unknown type string fails here
   * rather than when the JSON is read.
   */
  public ComponentType getType()
  {
    return ComponentType.parse(type);
  }

  /**
   * Without children this returns a new empty list each time, so adding to it is lost; use
   * addComponent instead.
   */
  public @Nonnull List<SBOMComponent> getComponents()
  {
    if (components == null)
    {
      return new ArrayList<>();
    }
    return components;
  }

  public void addComponent( @Nonnull SBOMComponent component )
  {
    if (components == null)
    {
      components = new ArrayList<>();
    }
    // Copies any list that is not an ArrayList, which might not support add, into an ArrayList
    // before adding.
    if (!(components instanceof ArrayList<SBOMComponent>)) {
      components = new ArrayList<>(components);
    }
    components.add( component );
  }

}
