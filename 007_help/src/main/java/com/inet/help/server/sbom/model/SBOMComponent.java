/*
 * Models one CycloneDX component that is read from and written back to JSON. A component can nest
 * further components, which is how mergeSbom hangs a plugin's libraries under the plugin's own
 * entry. The type is kept as the raw JSON string and turned into a ComponentType only on read.
 */
package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a component object as per SBOM components specification
 */
@JsonData
public class SBOMComponent
{
  /**
   * The available component types as specified by the SBOM specification
   */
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
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      // operatingSystem is the only constant whose JSON spelling differs from its Java name, so
      // toString and parseType map it in both directions.
      if( this.equals( operatingSystem ) )
      {
        return "operating-system";
      }
      return super.toString();
    }

    public static ComponentType parseType( String string )
    {
      if( "operating-system".equals( string ) )
      {
        return operatingSystem;
      }
      // An unknown string makes valueOf throw IllegalArgumentException, and null makes it throw
      // NullPointerException, so getType fails on such input.
      return ComponentType.valueOf( string );
    }
  }

  @JsonField( name = "mime-type" )
  @JsonExcludeNull
  private String mimeType;
  @JsonField( name = "bom-ref" )
  @JsonExcludeNull
  private String bomRef;
  /**
   * This field holds the raw JSON spelling, for example operating-system, which getType turns into
   * operatingSystem.
   */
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
   * @return the type
   */
  public ComponentType getType()
  {
    return ComponentType.parseType( type );
  }

  /**
   * @return the components
   */
  public @Nonnull List<SBOMComponent> getComponents()
  {
    if( components == null )
    {
      // This empty list is not stored, so anything added to it is lost; use addComponent instead.
      return new ArrayList<>();
    }
    return components;
  }

  /**
   * Add a component as a subcomponent to this one
   * 
   * @param component the subcomponent which will be added
   */
  public void addComponent( final @Nonnull SBOMComponent component )
  {
    if( components == null )
    {
      components = new ArrayList<>();
    }
    else if( !( components instanceof ArrayList ) )
    {
      components = new ArrayList<>( components );
    }
    components.add( component );
  }

}
